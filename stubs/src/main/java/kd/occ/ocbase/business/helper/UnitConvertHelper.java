// Stand-in for the base module: quantity conversion between units of a material (bd_multimeasureunit records).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UnitConvertHelper {

	// qty in the source unit -> the destination unit, at the destination unit's precision.
	public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
		if (qty == null || srcUnitId == destUnitId) {
			return qty;
		}
		BigDecimal baseQty = qty.multiply(toBase(materialId, srcUnitId));
		DynamicObject destUnit = Store.find("bd_measureunits", destUnitId);
		int precision = destUnit == null ? 10 : destUnit.getInt("precision");
		return baseQty.divide(toBase(materialId, destUnitId), precision, RoundingMode.HALF_UP);
	}

	// Base units in one unit: numerator / denominator of the material's conversion, 1 without one.
	private static BigDecimal toBase(long materialId, long unitId) {
		for (DynamicObject conv : Store.rows("bd_multimeasureunit")) {
			if (conv.getLong("material") == materialId && conv.getLong("unit") == unitId
					&& conv.getBigDecimal("denominator").signum() != 0) {
				return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10,
						RoundingMode.HALF_UP);
			}
		}
		return BigDecimal.ONE;
	}
}
