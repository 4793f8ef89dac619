// Stand-in for the host platform: ids and plain SQL updates on the store.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.constants.DBRouteConst;

public class DB {

	private static final Pattern UPDATE = Pattern.compile(
			"\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

	public static long genLongId(String table) {
		return Store.newId();
	}

	// Runs "UPDATE <table> SET fa=?, fb=? WHERE fx=?" once per parameter array on the table's entity
	// (column fxxx is field xxx, FID is id).
	public static void executeBatch(DBRouteConst route, String sql, List<Object[]> params) {
		Matcher m = UPDATE.matcher(sql);
		if (!m.matches()) {
			throw new UnsupportedOperationException("SQL not supported: " + sql);
		}
		String entity = Metadata.entityOfTable(m.group(1));
		if (entity == null) {
			throw new IllegalArgumentException("No entity for table " + m.group(1));
		}
		String[] sets = Arrays.stream(m.group(2).split(",")).map(s -> field(s.split("=")[0]))
				.toArray(String[]::new);
		String key = field(m.group(3));
		for (Object[] values : params) {
			QFilter where = new QFilter(key, "=", values[sets.length]);
			for (DynamicObject obj : Store.rows(entity)) {
				if (where.test(obj)) {
					for (int i = 0; i < sets.length; i++) {
						obj.set(sets[i], values[i]);
					}
				}
			}
		}
	}

	private static String field(String column) {
		String c = column.trim().toLowerCase(Locale.ROOT);
		return c.startsWith("f") ? c.substring(1) : c;
	}
}
