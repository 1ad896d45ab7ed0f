/*
 * Localized metadata failure that carries a message key, its arguments and a cause that may be
 * null.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.util.LocalizedException;

public class MetaDataException extends LocalizedException {
	private static final long serialVersionUID = 1L;

	public MetaDataException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}
}
