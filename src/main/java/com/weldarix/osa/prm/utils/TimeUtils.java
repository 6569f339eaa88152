package com.weldarix.osa.prm.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Clock and time-text helpers. Every "now" method reads the system clock afresh.
 */
public final class TimeUtils {

	/**
	 * Two chat messages further apart than this get a time line between them.
	 */
	private static final long SHOW_TIME_GAP_MILLIS = 5 * 60 * 1000L;

	/**
	 * now, currentTime, getCurrentDate, currentDate and currentTimeTicks all return the current
	 * instant.
	 */
	public static Date now() {
		return new Date();
	}

	public static Date currentTime() {
		return new Date();
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	public static Date currentDate() {
		return new Date();
	}

	public static Date currentTimeTicks() {
		return new Date();
	}

	public static Calendar currentCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * The message time text, "yyyy-MM-dd HH:mm"; MsgItemBase.setTimeString parses it back.
	 */
	public static String format(Date date) {
		// A new formatter on every call, because a shared SimpleDateFormat cannot be used by two
		// threads at once. It uses the default locale and time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	public static String formatNow() {
		return format(now());
	}

	/**
	 * Session-list label: "HH:mm" for today, "yyyy-MM-dd" for older days, "" without a date.
	 */
	public static String formatTime(Date date) {
		if (date == null) {
			return "";
		}
		// "Today" means the same yyyy-MM-dd text in the default time zone, so 23:59 of the day
		// before shows as a date.
		if (formatDate(date).equals(formatDate(now()))) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		return formatDate(date);
	}

	/**
	 * True when cur is more than five minutes after last, so a time line is shown above cur.
	 */
	public static boolean needShowTime(Date last, Date cur) {
		// Strictly greater, so a gap of exactly 300000 ms shows no time line.
		return cur.getTime() - last.getTime() > SHOW_TIME_GAP_MILLIS;
	}

	/**
	 * The time stamp written at the start of a log line.
	 */
	public static String currentTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now());
	}

	/**
	 * The day, "yyyy-MM-dd"; the log file of that day is named after it.
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * Nothing is cached: every method above reads the clock when called, so there is nothing to
	 * refresh.
	 */
	public static void update() {
	}
}
