/*
 * Formats a byte count in 1024-based units with at most one decimal and always a US decimal point.
 * For example, 1536 divides once by 1024 to 1.5 and prints 1.5 KB.
 */
package com.dalralin.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NonLocalizedByteSizeFormatter {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };

	public static String getFriendlyString(Long bytes) {
		return getFriendlyString(bytes.doubleValue());
	}

	public static String getFriendlyString(Double bytes) {
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(size) + " " + UNITS[unit];
	}
}
