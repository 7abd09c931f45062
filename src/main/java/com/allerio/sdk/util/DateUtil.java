/*
 * Date helpers built on SimpleDateFormat and Calendar; each format call builds its own formatter,
 * so no formatter is shared between threads.
 */
package com.allerio.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date addDate(Date date, int calendarField, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add carries into larger fields: adding 2 hours at 23:00 gives 01:00 on the next
		// day.
		calendar.add(calendarField, amount);
		return calendar.getTime();
	}

	/**
	 * 当前时间，格式yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateTime() {
		return format(new Date(), "yyyy-MM-dd HH:mm:ss");
	}
}
