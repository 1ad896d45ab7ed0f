/*
 * Localized exception that pairs a cause with a message key, optionally with arguments for the
 * key.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

public class ServerException extends LocalizedException {
	public ServerException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}

	/**
	 * This form passes the key with no message arguments.
	 */
	public ServerException(String key, Throwable cause) {
		super(cause, key);
	}
}
