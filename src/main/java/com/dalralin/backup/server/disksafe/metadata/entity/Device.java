/*
 * Serializable record of one device as last reported: unique ID, path, size, type, content type,
 * disk and file system details and mount state. It also holds the disk safe's enabled flag and its
 * present or removed state. Identity is the unique ID alone, since equals and hashCode ignore
 * every other field. That lets a device list find and replace a stored device by ID.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;

public class Device implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum DeviceType {
		DISK, PARTITION
	}

	public enum ContentType {
		UNRECOGNIZED, MBR, EXT2, EXT3, EXT4, NTFS
	}

	public enum DeviceState {
		PRESENT, REMOVED
	}

	private String uniqueID;

	private String lastDevicePath;

	private Long lastDeviceSize;

	private DeviceType deviceType;

	private ContentType contentType;

	private DiskInfo lastDiskInfo;

	private FileSystemProperties lastFileSystemProperties;

	private boolean mounted;

	/**
	 * Starts false, so a new device stays disabled until setEnabled(true) is called.
	 */
	private boolean enabled;

	/**
	 * Starts as PRESENT and changes only through setState.
	 */
	private DeviceState state = DeviceState.PRESENT;

	public Device(String uniqueID, String lastDevicePath, Long lastDeviceSize, DeviceType deviceType, ContentType contentType, DiskInfo lastDiskInfo, FileSystemProperties lastFileSystemProperties, boolean mounted) {
		this.uniqueID = uniqueID;
		this.lastDevicePath = lastDevicePath;
		this.lastDeviceSize = lastDeviceSize;
		this.deviceType = deviceType;
		this.contentType = contentType;
		this.lastDiskInfo = lastDiskInfo;
		this.lastFileSystemProperties = lastFileSystemProperties;
		this.mounted = mounted;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public String getLastDevicePath() {
		return lastDevicePath;
	}

	public Long getLastDeviceSize() {
		return lastDeviceSize;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public DiskInfo getLastDiskInfo() {
		return lastDiskInfo;
	}

	public FileSystemProperties getLastFileSystemProperties() {
		return lastFileSystemProperties;
	}

	public String getPrimaryMountPoint() {
		// Without file system details there is no mount point.
		if (lastFileSystemProperties == null) {
			return null;
		}
		return lastFileSystemProperties.getPrimaryMountPoint();
	}

	public boolean isFileSystemContentType() {
		// Every content type except UNRECOGNIZED and MBR counts as a file system: EXT2, EXT3, EXT4
		// and NTFS.
		return contentType != ContentType.UNRECOGNIZED && contentType != ContentType.MBR;
	}

	public boolean isPartitionTableContentType() {
		return contentType == ContentType.MBR;
	}

	public boolean isMounted() {
		return mounted;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public DeviceState getState() {
		return state;
	}

	public void setState(DeviceState state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails instanceof and gives false; a null uniqueID on this device throws
		// NullPointerException.
		return obj instanceof Device && uniqueID.equals(((Device) obj).uniqueID);
	}

	@Override
	public int hashCode() {
		return uniqueID.hashCode();
	}
}
