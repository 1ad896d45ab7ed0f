/*
 * Cache refresh failure carrying a message key and its arguments, handed unchanged to
 * LocalizedException.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.util.LocalizedException;

public class CacheUpdateException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public CacheUpdateException(String key, Object... args) {
		super(key, args);
	}
}
