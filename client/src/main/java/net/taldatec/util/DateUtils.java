/*
 * stripTime returns the start of the same day in the JVM's default time zone; for example, 14:35
 * becomes 00:00.
 */
package net.taldatec.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static Date stripTime(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}
}
