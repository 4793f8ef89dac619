// Stand-in for the host platform: value conversions shared by the data layer.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Loosely converts values for the data layer: basedata gives its id, booleans give 1 or 0, null or
 * blank gives zero, and dates parse by text length.
 */
public final class Convert {

	private Convert() {
	}

	public static BigDecimal toDecimal(Object v) {
		if (v instanceof BigDecimal d) {
			return d;
		}
		if (v instanceof DynamicObject d) {
			return BigDecimal.valueOf(d.getLong("id"));
		}
		if (v instanceof Boolean b) {
			return b ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (v == null || v.toString().isBlank()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(v.toString().trim());
	}

	public static long toLong(Object v) {
		if (v instanceof Number n && !(v instanceof BigDecimal)) {
			return n.longValue();
		}
		return toDecimal(v).longValue();
	}

	public static boolean toBool(Object v) {
		if (v instanceof Boolean b) {
			return b;
		}
		if (v instanceof Number n) {
			return n.doubleValue() != 0;
		}
		return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number n) {
			return new Date(n.longValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date: " + s, e);
		}
	}
}
