/*
 * Checks how recovery points decide whether a device needs a seed backup, which earlier session
 * key it continues from, and which points cleanup drops. Each test builds DiskSafeMetaData in a
 * temporary folder and creates points in order. addMember attaches a partition membership to a
 * point and records whether it completed and with which key.
 */
package com.dalralin.backup.server.disksafe.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.OSType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskSafeMetaDataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Adds an EXT4 partition membership of type SEED for uniqueID to the point, then reports
	 * through memberComplete whether it completed and with which session key.
	 */
	private static void addMember(RecoveryPoint rp, String uniqueID, boolean complete, byte[] sessionKey) {
		rp.getRecoveryPointMemberships().add(new RecoveryPointMembership(uniqueID, Device.DeviceType.PARTITION, Device.ContentType.EXT4, 4096L, "/dev/" + uniqueID, new DiskInfo(4096), null, RecoveryPointMembership.BackupType.SEED, null));
		rp.memberComplete(complete, uniqueID, sessionKey);
	}

	@Test
	public void aDeviceIsSeededUntilAPointCompletesItAndThenContinuesFromThatPointsSessionKey() throws Exception {
		DiskSafeMetaData dsmd = new DiskSafeMetaData(tmp.getRoot());
		RecoveryPoint first = dsmd.newRecoveryPoint(OSType.LINUX);
		addMember(first, "A", true, new byte[] { 1 });
		RecoveryPoint second = dsmd.newRecoveryPoint(OSType.LINUX);
		addMember(second, "A", false, new byte[] { 2 });
		RecoveryPoint third = dsmd.newRecoveryPoint(OSType.LINUX);

		// The first point has no point before it, so A is a seed there even though that point
		// completes A; the third point continues from the key {1} of the first point, skipping the
		// key {2} of the second point, whose member of A did not complete.
		assertTrue(first.wouldNewDeviceBeSeed("A"));
		assertFalse(third.wouldNewDeviceBeSeed("A"));
		assertArrayEquals(new byte[] { 1 }, third.getLastSessionKey("A"));
		// B is in no point, so it is a seed and has no previous session key.
		assertTrue(third.wouldNewDeviceBeSeed("B"));
		assertNull(third.getLastSessionKey("B"));
	}

	@Test
	public void cleanupDropsOnlyAPointInWhichNoDeviceCompleted() throws Exception {
		DiskSafeMetaData dsmd = new DiskSafeMetaData(tmp.getRoot());
		RecoveryPoint failed = dsmd.newRecoveryPoint(OSType.LINUX);
		addMember(failed, "A", false, null);
		RecoveryPoint done = dsmd.newRecoveryPoint(OSType.LINUX);
		addMember(done, "A", true, null);

		// The point whose only member failed is dropped, so true is returned; the one with a
		// completed member is kept, so false is returned; reloading from disk shows one point
		// left, which proves cleanup saved the change.
		assertTrue(dsmd.cleanupRecoveryPoint(failed.getId(), true));
		assertFalse(dsmd.cleanupRecoveryPoint(done.getId(), true));
		assertEquals(1, DiskSafeMetaData.load(tmp.getRoot()).getNondeletedRecoveryPoints().size());
	}
}
