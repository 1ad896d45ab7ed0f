/*
 * Holds only the kinds of quota a volume can use.
 */
package com.dalralin.backup.server.om.entity;

public class Volume {
	public enum VolumeQuotaType {
		DELTA_SIZE, ON_DISK_SIZE, NONE
	}
}
