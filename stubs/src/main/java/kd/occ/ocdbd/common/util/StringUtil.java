// Stand-in for the base module: string checks (base data app).
package kd.occ.ocdbd.common.util;

import kd.occ.ocbase.common.util.StringUtils;

public final class StringUtil {
	private StringUtil() {
	}

	/** Not null and not blank. */
	public static boolean isNotNull(Object value) {
		return StringUtils.isNotNull(value);
	}
}
