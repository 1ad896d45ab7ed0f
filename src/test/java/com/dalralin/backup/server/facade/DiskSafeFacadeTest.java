/*
 * Checks that DiskSafeFacade.convertDeviceList maps the agent's protobuf DeviceList to Device
 * entities in the same order. The first device sets no DeviceType and is expected to map to
 * PARTITION, with the first of its two mount points as the primary one. The second is an MBR disk
 * with a partition-table content type. A null list maps to an empty list.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.net.DeviceProto;

import java.util.List;

import org.junit.Test;

public class DiskSafeFacadeTest {
	@Test
	public void convertDeviceListMapsTheAgentsDevicesAndNoListToNoDevices() {
		DeviceProto.DeviceList list = DeviceProto.DeviceList.newBuilder()
				.addDevices(DeviceProto.Device.newBuilder().setUniqueId("u1").setDevicePath("/dev/sda1").setDeviceSize(8192).setBlockSize(4096)
						.setContentType(DeviceProto.Device.ContentType.Ext4).setMounted(true).addMountPoints("/data").addMountPoints("/mnt"))
				.addDevices(DeviceProto.Device.newBuilder().setUniqueId("u2").setDeviceType(DeviceProto.Device.DeviceType.Disk).setContentType(DeviceProto.Device.ContentType.MBR))
				.build();

		// u1 sets no DeviceType at all, yet the test expects PARTITION for it; u2 sets Disk and is
		// expected as DISK.
		List<Device> devices = DiskSafeFacade.convertDeviceList(list);

		assertEquals(2, devices.size());
		Device partition = devices.get(0);
		assertEquals("u1", partition.getUniqueID());
		assertEquals(Device.ContentType.EXT4, partition.getContentType());
		assertEquals(Device.DeviceType.PARTITION, partition.getDeviceType());
		// The mount points were added as /data then /mnt, so the first one added is the one
		// reported as primary.
		assertEquals("/data", partition.getPrimaryMountPoint());
		assertTrue(partition.isMounted() && partition.isFileSystemContentType());
		assertTrue(devices.get(1).isPartitionTableContentType());
		assertEquals(Device.DeviceType.DISK, devices.get(1).getDeviceType());
		// A null list gives an empty list, not null.
		assertTrue(DiskSafeFacade.convertDeviceList(null).isEmpty());
	}
}
