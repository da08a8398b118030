package com.evtevik.android.utils;

import android.content.Context;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.PeriodFormat;

import java.util.Locale;

/**
 * Durations as the screens show them.
 */
public class millis2period {

	/**
	 * Countdown text "HH:MM:SS"; hours go past 24 rather than into days (e.g. 26:03:05). Negative
	 * values read as 0.
	 */
	public static String millis2durationString(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/**
	 * A task's duration in words of the context's language, to the minute, e.g. "1 day and 2
	 * hours" or "30 minutes"; under a minute it gives the seconds. Null gives "".
	 */
	public static String millisPeriodShort(Context c, Long millis) {
		if (millis == null) {
			return "";
		}
		// In UTC a day is always 24 hours, so the duration splits into days exactly.
		Period period = new Period(Math.max(0, millis.longValue()), PeriodType.dayTime(), ISOChronology.getInstanceUTC());
		if (millis.longValue() >= 60000) {
			period = period.withSeconds(0);
		}
		period = period.withMillis(0);
		Locale locale = c.getResources().getConfiguration().locale;
		return PeriodFormat.wordBased(locale).print(period);
	}
}
