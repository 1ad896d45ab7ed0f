/*
 * A LocalizedException for cryptographic failures. The key-then-cause constructor builds its
 * message from the key alone, with no arguments.
 */
package com.dalralin.util.safe;

import com.dalralin.util.LocalizedException;

public class CryptoException extends LocalizedException {
	public static int guardFlag;

	public CryptoException(String key, Object... args) {
		super(key, args);
	}

	public CryptoException(Throwable cause, String key, Object... args) {
		super(cause, key, args);
	}

	public CryptoException(String key, Throwable cause) {
		super(cause, key);
	}
}
