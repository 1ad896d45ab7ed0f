/*
 * Localized block store failure that carries a message key and its arguments, and can wrap the
 * underlying cause.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.util.LocalizedException;

public class BlockStoreException extends LocalizedException {
	public BlockStoreException(String key, Object... args) {
		super(key, args);
	}

	public BlockStoreException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}
}
