// Stand-in for the base module: date helpers ("yyyy-MM-dd" by default).
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.service.KDDateUtils;

public final class DateUtil {
	private DateUtil() {
	}

	/** Today, without time. */
	public static Date getNowDate() {
		return formatDate(KDDateUtils.now());
	}

	/** The same day at 00:00:00. */
	public static Date formatDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** The day of the date; today when it is null. */
	public static Date dayOf(Date date) {
		return date == null ? getNowDate() : formatDate(date);
	}

	/** Whether the day lies between the days of begin and end; an empty bound is open. */
	public static boolean isInRange(Date day, Date begin, Date end) {
		return (begin == null || !day.before(formatDate(begin))) && (end == null || !day.after(formatDate(end)));
	}

	public static Date getNextDate(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	public static String getDateFormat(Date date) {
		return getDateFormat(date, "yyyy-MM-dd");
	}

	public static String getDateFormat(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Reads "yyyy-MM-dd" with an optional " H:m:s" time; null if unreadable. */
	public static Date toDate4yyyyMMdd(String text) {
		String pattern = text.trim().contains(" ") ? "yyyy-MM-dd H:m:s" : "yyyy-MM-dd";
		try {
			return new SimpleDateFormat(pattern).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
