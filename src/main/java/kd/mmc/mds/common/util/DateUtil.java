/*
 * Date arithmetic using Calendar in the default time zone.
 */
package kd.mmc.mds.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * 日期加天数，时分秒不变
	 */
	public static Date dateAddDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Rolls over months and years, so the 31st plus 1 day gives the 1st of the next month.
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}
}
