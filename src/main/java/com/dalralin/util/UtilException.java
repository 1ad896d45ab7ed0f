/*
 * The LocalizedException that Util throws when a read would run past the end of the array.
 */
package com.dalralin.util;

public class UtilException extends LocalizedException {
	public UtilException(String key, Object... args) {
		super(key, args);
	}
}
