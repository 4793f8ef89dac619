// Stand-in for the base module: string checks (base data app).
package kd.occ.ocdbd.common.util;

public final class StringUtil {
	private StringUtil() {
	}

	/** Not null and not blank. */
	public static boolean isNotNull(Object value) {
		return value != null && !value.toString().isBlank();
	}
}
