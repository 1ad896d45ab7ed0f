/*
 * The base for exceptions whose message is produced by Msg from an i18n key and its arguments when
 * the exception is built.
 */
package com.dalralin.util;

import mazz.i18n.Msg;

public class LocalizedException extends Exception {
	public LocalizedException(String key, Object... args) {
		super(Msg.createMsg(key, args).toString());
	}

	public LocalizedException(Throwable cause, String key, Object... args) {
		super(Msg.createMsg(key, args).toString(), cause);
	}

	public LocalizedException(Throwable cause) {
		super(cause);
	}
}
