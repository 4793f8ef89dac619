// Stand-in for the base module: bill numbers from a sequence, "<ENTITY>-yyyyMMdd-0001".
package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class CodeRuleUtil {
	// Last number given per prefix (entity and day); numbers given to bills never saved are not reused.
	private static final Map<String, Integer> LAST = new HashMap<>();

	private CodeRuleUtil() {
	}

	/** The next number of the entity for today, above any stored bill's number. */
	public static synchronized String readCodeRule(String entity) {
		String name = entity.substring(entity.indexOf('_') + 1).toUpperCase();
		String prefix = name + "-" + DateUtil.getDateFormat(DateUtil.getNowDate(), "yyyyMMdd") + "-";
		int next = Math.max(LAST.getOrDefault(prefix, 0), lastStored(entity, prefix)) + 1;
		LAST.put(prefix, next);
		return prefix + String.format("%04d", next);
	}

	private static int lastStored(String entity, String prefix) {
		int last = 0;
		for (DynamicObject bill : Store.rows(entity)) {
			String billNo = bill.getString("billno");
			if (billNo != null && billNo.startsWith(prefix) && billNo.substring(prefix.length()).matches("\\d+")) {
				last = Math.max(last, Integer.parseInt(billNo.substring(prefix.length())));
			}
		}
		return last;
	}
}
