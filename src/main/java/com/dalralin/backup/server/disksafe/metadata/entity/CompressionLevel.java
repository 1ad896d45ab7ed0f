/*
 * Compression strength a disk safe records: low, medium or high.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

public enum CompressionLevel {
	LOW, MEDIUM, HIGH
}
