/*
 * An immutable feature id and value. toString shows the id in upper-case hex, so id 255 with value
 * 3 gives FF=3.
 */
package com.dalralin.util;

public class CDP3Feature {
	private final long id;

	private final long value;

	public CDP3Feature(long id, long value) {
		this.id = id;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	@Override
	public String toString() {
		return Long.toHexString(id).toUpperCase() + "=" + value;
	}
}
