// Stand-in for the base module: the units a material may be ordered in, from bd_multimeasureunit records.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class QueryUtil {

	// Units of the material converting to the base unit by the type ("1" fixed, "2" float);
	// the base unit itself is a fixed one.
	public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType) {
		List<Long> units = new ArrayList<>();
		if ("1".equals(convertType) && baseUnitId > 0L) {
			units.add(baseUnitId);
		}
		for (DynamicObject conv : Store.rows("bd_multimeasureunit")) {
			if (conv.getLong("material") == materialId && conv.getLong("baseunit") == baseUnitId
					&& convertType.equals(conv.getString("converttype")) && !units.contains(conv.getLong("unit"))) {
				units.add(conv.getLong("unit"));
			}
		}
		return units;
	}
}
