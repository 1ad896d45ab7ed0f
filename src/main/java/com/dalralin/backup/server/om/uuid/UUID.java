/*
 * Wraps java.util.UUID, built from its text form or from its two 64-bit halves, and prints that
 * standard text form.
 */
package com.dalralin.backup.server.om.uuid;

public class UUID {
	private final java.util.UUID uuid;

	public UUID(String name) {
		uuid = java.util.UUID.fromString(name);
	}

	public UUID(long high, long low) {
		uuid = new java.util.UUID(high, low);
	}

	@Override
	public String toString() {
		return uuid.toString();
	}
}
