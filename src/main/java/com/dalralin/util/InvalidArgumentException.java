/*
 * A LocalizedException built from a message key that takes no arguments.
 */
package com.dalralin.util;

public class InvalidArgumentException extends LocalizedException {
	public InvalidArgumentException(String key) {
		super(key);
	}
}
