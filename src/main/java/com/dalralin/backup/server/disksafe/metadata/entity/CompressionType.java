/*
 * Compression a disk safe records: none or zlib.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

public enum CompressionType {
	NONE, ZLIB
}
