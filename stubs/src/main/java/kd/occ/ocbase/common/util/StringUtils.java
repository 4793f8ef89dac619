// Stand-in for the base module: string checks and joining.
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/** Not null and not blank. */
	public static boolean isNotNull(Object value) {
		return value != null && !value.toString().isBlank();
	}

	public static String join(String separator, Object... values) {
		return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
	}
}
