/*
 * Formats a duration given in milliseconds as a localized string of day, hour, minute and second
 * parts, each followed by an abbreviation that Msg looks up from the message keys declared below.
 */
package com.dalralin.util;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

public class ElapsedTimeUtil {
	@I18NMessage("d")
	public static final String DAYS_ABBRV = "Labels.UI.days-abbrv";
	
	@I18NMessage("h")
	public static final String HOURS_ABBRV = "Labels.UI.hours-abbrv";
	
	@I18NMessage("m")
	public static final String MINUTES_ABBRV = "Labels.UI.minutes-abbrv";
	
	@I18NMessage("s")
	public static final String SECONDS_ABBRV  = "Labels.UI.seconds-abbrv";
	
	protected static final long MILLIS_IN_DAY    = 1000 * 60 * 60 * 24;
	protected static final long MILLIS_IN_HOUR   = 1000 * 60 * 60;
	protected static final long MILLIS_IN_MINUTE = 1000 * 60;
	protected static final long MILLIS_IN_SECOND = 1000;

	/**
	 * Leading units are skipped until the first nonzero one, and once a larger unit is shown every
	 * smaller unit follows even when zero. Milliseconds appear only when the value is under a
	 * minute. With the default messages, 3,723,004 gives "1h 2m 3s" and 5,042 gives "5.042s". Null
	 * gives an empty string.
	 */
	public static String getElapsedTimeString(Long time) {
		if (time == null) {
			return "";
		}
		
		Long ms = time;
		// Each unit is taken off by integer division and only the remainder is carried on, so each
		// later value stays below the next larger unit.
		Long days = ms / MILLIS_IN_DAY;
		ms -= days * MILLIS_IN_DAY;
		Long hours = ms / MILLIS_IN_HOUR;
		ms -= hours * MILLIS_IN_HOUR;
		Long minutes = ms / MILLIS_IN_MINUTE;
		ms -= minutes * MILLIS_IN_MINUTE;
		Long seconds = ms / MILLIS_IN_SECOND;
		ms -= seconds * MILLIS_IN_SECOND;
		Long millis = ms;

		StringBuilder builder = new StringBuilder("");
		if (days > 0) {
			builder.append(days).append(Msg.createMsg(DAYS_ABBRV).toString()).append(" ");
		}
		if (days > 0 || hours > 0) {
			builder.append(hours).append(Msg.createMsg(HOURS_ABBRV).toString()).append(" ");
		}
		if (days > 0 || hours > 0 || minutes > 0) {
			builder.append(minutes).append(Msg.createMsg(MINUTES_ABBRV).toString()).append(" ");
		}
		builder.append(seconds);

		if (days == 0 && hours == 0 && minutes == 0) {
			// Zero-padding to three digits makes 5 ms read ".005" rather than ".5".
			builder.append(".").append(String.format("%03d", millis));
		}

		builder.append(Msg.createMsg(SECONDS_ABBRV).toString());
		return builder.toString();
	}
}
