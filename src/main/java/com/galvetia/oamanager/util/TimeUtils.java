/*
 * Formats the current time shifted by whole hours, and turns millisecond timestamps into dates.
 * Both use the default locale and time zone.
 */
package com.galvetia.oamanager.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	/**
	 * 当前时间加上 hour 小时,按 format 格式化
	 */
	public static String getNowTime(int hour, String format) {
		Calendar calendar = Calendar.getInstance();
		// Negative values move back. Overflow rolls into the next day, so 23:00 plus 2 gives 01:00
		// the following day.
		calendar.add(Calendar.HOUR_OF_DAY, hour);
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	/**
	 * 毫秒时间戳转成 yyyy-MM-dd
	 */
	public static String stampToDate(String stamp) {
		// A stamp that isn't a decimal long throws NumberFormatException.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(stamp)));
	}

}
