/*
 * Static helpers for binary parsing and stream cleanup. readUnsigned16, readUnsigned32 and
 * readUnsigned64 decode big-endian unsigned integers of 2, 4 or 8 bytes, and check bounds before
 * reading any byte.
 */
package com.dalralin.util;

import java.io.Closeable;
import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public class Util {
	@I18NMessage("Cannot read {0} bytes at offset {1}")
	public static final String READ_PAST_END = "Util.read-past-end";

	private static long readUnsigned(byte[] data, int off, int size) throws UtilException {
		if (off < 0 || off + size > data.length) {
			throw new UtilException(READ_PAST_END, size, off);
		}
		long value = 0;
		for (int i = 0; i < size; i++) {
			// Masking with 0xFF stops a negative byte from sign-extending. For example, bytes 0x01
			// 0x02 give (1 << 8) | 2 = 258.
			value = (value << 8) | (data[off + i] & 0xFF);
		}
		return value;
	}

	public static int readUnsigned16(byte[] data, int off) throws UtilException {
		return (int) readUnsigned(data, off, 2);
	}

	public static long readUnsigned32(byte[] data, int off) throws UtilException {
		return readUnsigned(data, off, 4);
	}

	public static long readUnsigned64(byte[] data, int off) throws UtilException {
		return readUnsigned(data, off, 8);
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Ignores null and swallows any IOException from close.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
