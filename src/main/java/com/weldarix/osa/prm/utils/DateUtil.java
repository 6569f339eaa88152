package com.weldarix.osa.prm.utils;

import org.apache.commons.lang3.time.DateUtils;

import java.util.Date;

/**
 * Date arithmetic; every method returns a new Date and leaves its argument unchanged.
 */
public final class DateUtil {

	/**
	 * How long a keep-alive wake may run after it started, in seconds.
	 */
	private static final int WAKE_WINDOW_SECONDS = 60;

	public static Date addSeconds(Date date, int amount) {
		// A negative amount goes back in time. commons-lang throws IllegalArgumentException for a
		// null date.
		return DateUtils.addSeconds(date, amount);
	}

	public static Date addDays(Date date, int amount) {
		return DateUtils.addDays(date, amount);
	}

	/**
	 * The time at which a wake started at startTime is over.
	 */
	public static Date getDeadline(Date startTime) {
		// Example: a wake started at 12:00:30 ends at 12:01:30.
		return addSeconds(startTime, WAKE_WINDOW_SECONDS);
	}
}
