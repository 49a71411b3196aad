/*
 * Parses the server's timestamp text into a Calendar in the device's default time zone.
 */
package com.pelnobex.campusm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {

	/** The server's date text, such as 2026-09-01T08:30:00; null when it is not in that form. */
	public static Calendar getCalFromString(String date) {
		try {
			Calendar cal = Calendar.getInstance();
			// Text after the seconds is ignored, but a null argument throws NullPointerException,
			// which is not caught.
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).parse(date));
			return cal;
		} catch (ParseException e) {
			return null;
		}
	}
}
