/*
 * A CryptoException built from a message key, with an optional cause.
 */
package com.dalralin.util.safe;

public class ActivationException extends CryptoException {
	public ActivationException(String key) {
		super(key);
	}

	public ActivationException(String key, Throwable cause) {
		super(key, cause);
	}
}
