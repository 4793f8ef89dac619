// Stand-in for the base module: BigDecimal conversions.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

public final class BigDecimalUtil {
	private BigDecimalUtil() {
	}

	/** null, blank or unreadable text give zero. */
	public static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value == null || value.toString().isBlank()) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	public static BigDecimal min(BigDecimal a, BigDecimal b) {
		return toBigDecimal(a).min(toBigDecimal(b));
	}
}
