// Stand-in for the base module: common BigDecimal values.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public final class BigDecimalConstants {
	public static final BigDecimal ONE = BigDecimal.ONE;
	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

	private BigDecimalConstants() {
	}
}
