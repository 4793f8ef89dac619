// Stand-in for the host platform: exchange rates from the store's bd_exrate records.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BaseDataServiceHelper {

	// The rate of the latest record of the table and currencies in effect on the date's day; null if none.
	public static BigDecimal getExchangeRate(long exRateTable, long srcCurrency, long targetCurrency, Date date) {
		Date day = dayOf(date == null ? new Date() : date);
		DynamicObject best = null;
		for (DynamicObject rec : Store.rows("bd_exrate")) {
			Date effect = (Date) rec.get("effectdate");
			Date expiry = (Date) rec.get("expirydate");
			if (rec.getLong("exratetable") == exRateTable && rec.getLong("sourcecurrency") == srcCurrency
					&& rec.getLong("targetcurrency") == targetCurrency
					&& (effect == null || !effect.after(day)) && (expiry == null || !expiry.before(day))
					&& (best == null || effect != null && effect.after((Date) best.get("effectdate")))) {
				best = rec;
			}
		}
		return best == null ? null : best.getBigDecimal("rate");
	}

	private static Date dayOf(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
