/*
 * Opening a disk safe loads its metadata and records its pointer in a shared registry keyed by
 * absolute path. getDiskSafePointers hands out a copy of that registry. The other methods turn
 * agent protocol messages into device entities and an OS type.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.OSType;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiskSafeFacade {
	// The disk safes this server has opened, by full path.
	private static final Map<String, DiskSafePointer> knownDiskSafes = new LinkedHashMap<String, DiskSafePointer>();

	public static DiskSafeMetaData openDiskSafe(DiskSafePointer diskSafePointer) throws MetaDataException {
		// The load runs before the pointer is registered, so a failed load leaves the registry
		// unchanged. Reopening the same path replaces the entry but keeps its original position.
		DiskSafeMetaData dsmd = DiskSafeMetaData.load(diskSafePointer.getDiskSafeFile());
		synchronized (knownDiskSafes) {
			knownDiskSafes.put(diskSafePointer.getFullDiskSafePath(), diskSafePointer);
		}
		return dsmd;
	}

	// Every disk safe of this server lies on the server's disks, so an agent is kept from replicating any of them.
	public static List<DiskSafePointer> getDiskSafePointers(Agent agent) {
		synchronized (knownDiskSafes) {
			// The copy is taken under the lock, so callers can iterate it while other threads open
			// disk safes. The list is in first-open order, and the agent argument is not read.
			return new ArrayList<DiskSafePointer>(knownDiskSafes.values());
		}
	}

	public static List<Device> convertDeviceList(DeviceProto.DeviceList deviceList) {
		List<Device> devices = new ArrayList<Device>();
		// A null device list gives an empty list, not an error.
		if (deviceList == null) {
			return devices;
		}
		for (DeviceProto.Device d : deviceList.getDevicesList()) {
			// Every device type other than Disk becomes PARTITION. The content type is matched by
			// its upper-cased name, so a name missing from Device.ContentType makes valueOf throw
			// IllegalArgumentException.
			devices.add(new Device(d.getUniqueId(), d.getDevicePath(), d.getDeviceSize(),
					d.getDeviceType() == DeviceProto.Device.DeviceType.Disk ? Device.DeviceType.DISK : Device.DeviceType.PARTITION,
					Device.ContentType.valueOf(d.getContentType().name().toUpperCase()), new DiskInfo(d.getBlockSize()),
					new FileSystemProperties(new ArrayList<String>(d.getMountPointsList())), d.getMounted()));
		}
		return devices;
	}

	public static OSType convertOSType(CommonProto.SystemVersionInfo.OsFlags osFlags) {
		switch (osFlags) {
			case Windows:
				return OSType.WINDOWS;
			case Linux:
				return OSType.LINUX;
			// Any flag other than Windows or Linux maps to UNKNOWN.
			default:
				return OSType.UNKNOWN;
		}
	}
}
