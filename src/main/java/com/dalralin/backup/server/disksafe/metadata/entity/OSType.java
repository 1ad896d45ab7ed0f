/*
 * Three operating system kinds: Windows, Linux or unknown.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

public enum OSType {
	WINDOWS, LINUX, UNKNOWN
}
