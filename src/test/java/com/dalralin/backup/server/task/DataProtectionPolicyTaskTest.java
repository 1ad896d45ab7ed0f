/*
 * Drives DataProtectionPolicyTask and MergeRecoveryPointsTask against a real disk safe folder in a
 * temporary directory. Where a test needs devices, a BackupAgent on a free local port serves small
 * image files. setUp zeroes the server quotas and builds metadata plus a context that points at
 * the safe, holds a policy spec and names a localhost agent. Tasks load saved metadata, so dsmd is
 * saved before a task is built. Results are read back by reloading the metadata, by reading the
 * task's serialized context file, and by flattening the alert lines of the context.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.agent.BackupAgent;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.OSType;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.Volume;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataProtectionPolicyTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File safeDir;

	/**
	 * The metadata the test edits; it must be saved before a task starts, and some tests hand it
	 * to the task so the edits made during selection are visible here.
	 */
	private DiskSafeMetaData dsmd;

	private TaskExecutionContext ctx;

	/**
	 * Stays null unless startAgent runs, which is why tearDown checks it.
	 */
	private BackupAgent backupAgent;

	@Before
	public void setUp() throws Exception {
		// Server properties are shared across tests, so quotas are zeroed here, set by each quota
		// test itself, and put back to 5 and 10 in tearDown.
		ServerFacade.getServerProperties().setHardQuota(0);
		ServerFacade.getServerProperties().setSoftQuota(0);
		safeDir = tmp.newFolder("safe");
		dsmd = new DiskSafeMetaData(safeDir);
		ctx = new TaskExecutionContext();
		ctx.setDiskSafePointer(new DiskSafePointer(safeDir.getPath(), null));
		TaskInstance taskInstance = new TaskInstance();
		// the task's key for its policy is hidden: it decodes to ""
		taskInstance.getDataValues().put("", new DataProtectionPolicySpec(2));
		ctx.setTaskInstance(taskInstance);
		// The agent's port is only set by startAgent; tests without an agent never connect.
		ctx.setAgent(new Agent("127.0.0.1", "linux"));
	}

	@After
	public void tearDown() throws Exception {
		ServerFacade.getServerProperties().setHardQuota(5);
		ServerFacade.getServerProperties().setSoftQuota(10);
		if (backupAgent != null) {
			backupAgent.close();
		}
	}

	/**
	 * Port 0 lets the agent pick a free port, which is copied into the context's agent so the task
	 * connects to it; each spec is an image path, optionally followed by @ and a mount point.
	 */
	private void startAgent(String... deviceSpecs) throws Exception {
		backupAgent = new BackupAgent(0, "", Arrays.asList(deviceSpecs));
		ctx.getAgent().setPortNumber(backupAgent.getPort());
	}

	// an ext2 file system of 8 blocks: the superblock magic at byte 1080
	private String extDevice(String name) throws Exception {
		File file = tmp.newFile(name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// 8 blocks of 4096 bytes make a 32,768-byte image.
			raf.setLength(8 * 4096);
			raf.seek(1080);
			// Offset 1080 is the superblock at 1024 plus 56, and the bytes are stored
			// little-endian, so they read as 0xEF53.
			raf.write(new byte[] { 0x53, (byte) 0xEF });
		}
		return file.getPath();
	}

	/**
	 * Saves the metadata first because the task reads the saved copy; it then runs setUp so
	 * callers can go straight to runBackup or selectDevicesForBackup.
	 */
	private DataProtectionPolicyTask task() throws Exception {
		dsmd.save();
		DataProtectionPolicyTask task = new DataProtectionPolicyTask(ctx);
		task.setUp();
		return task;
	}

	private static Device device(String id, Device.ContentType type, String mountPoint) {
		// A device with no mount point gets an empty list and is reported as unmounted; its size
		// is 4096 * 8 = 32,768 bytes.
		List<String> mounts = mountPoint == null ? new ArrayList<String>() : Arrays.asList(mountPoint);
		return new Device(id, "/dev/" + id, 4096L * 8, Device.DeviceType.PARTITION, type, new DiskInfo(4096), new FileSystemProperties(mounts), mountPoint != null);
	}

	private DataProtectionPolicyDeviceStats stats(String uniqueID) {
		// Returns the per-device stats from the first DataProtectionPolicyStats found among the
		// context values, or null if there is none.
		for (Object value : ctx.getContextData().values()) {
			if (value instanceof DataProtectionPolicyStats) {
				return ((DataProtectionPolicyStats) value).getStatsForDevice(uniqueID);
			}
		}
		return null;
	}

	// the context as the task keeps it, in its file in the disk safe folder
	private TaskExecutionContext savedContext(Class<? extends BaseMergeTask> taskClass) throws Exception {
		// The file name is the task class's simple name followed by CONTEXT_SUFFIX, inside the
		// safe folder.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(safeDir, taskClass.getSimpleName() + BaseMergeTask.CONTEXT_SUFFIX)))) {
			return (TaskExecutionContext) in.readObject();
		}
	}

	private List<TaskAlert.Line> alertLines() {
		List<TaskAlert.Line> lines = new ArrayList<TaskAlert.Line>();
		// The lines are collected from whichever ctx is current, so after ctx is replaced by
		// savedContext they come from the saved context, in alert order and then line order.
		for (TaskAlert alert : ctx.getAlerts()) {
			lines.addAll(alert.getLines());
		}
		return lines;
	}

	@Test
	public void runWithoutLicenseRaisesTheCdpDisabledAlertAndReplicatesNothing() throws Exception {
		dsmd.save();
		// run is called without setUp and with no agent; the single ERROR alert carries the
		// argument "0", and the saved metadata gains neither points nor devices.
		new DataProtectionPolicyTask(ctx).run();

		// ctx is swapped for the saved copy so every later check reads what the task persisted.
		ctx = savedContext(DataProtectionPolicyTask.class);
		assertEquals(1, ctx.getAlerts().size());
		assertEquals(TaskAlert.AlertLevel.ERROR, ctx.getAlerts().get(0).getLevel());
		assertEquals(Arrays.asList("0"), ctx.getAlerts().get(0).getLines().get(0).getArgs());
		DiskSafeMetaData saved = DiskSafeMetaData.load(safeDir);
		assertTrue(saved.getNondeletedRecoveryPoints().isEmpty());
		assertTrue(saved.getAllDevices().isEmpty());
	}

	@Test
	public void runBackupReplicatesBothDevicesUntilTheBlockStoreStopsAndCleansUpThePoint() throws Exception {
		// Two ext2 images mounted at /data and /srv.
		startAgent(extDevice("a.img") + "@/data", extDevice("b.img") + "@/srv");
		DataProtectionPolicyTask task = task();
		task.runBackup();

		DiskSafeMetaData saved = DiskSafeMetaData.load(safeDir);
		assertEquals(2, saved.getAllDevices().size());
		// Both devices are recorded but no point survives; each device gets one alert line with
		// its mount point and id, whose error comes from the block store, in agent order, /data
		// before /srv.
		assertTrue(saved.getNondeletedRecoveryPoints().isEmpty());
		List<TaskAlert.Line> lines = alertLines();
		assertEquals(2, lines.size());
		for (int i = 0; i < 2; i++) {
			Device device = saved.getAllDevices().get(i);
			assertEquals(Arrays.asList(device.getPrimaryMountPoint(), device.getUniqueID()), lines.get(i).getArgs());
			assertTrue(lines.get(i).getError(), lines.get(i).getError().contains("syntax error"));
		}
		assertEquals(Arrays.asList("/data", "/srv"), Arrays.asList(lines.get(0).getArgs().get(0), lines.get(1).getArgs().get(0)));
	}

	@Test
	public void runBackupWithAKeyTheAgentRefusesAlertsAndCreatesNoPoint() throws Exception {
		startAgent(extDevice("a.img") + "@/data");
		// The agent was started with a different key, so authentication fails before any device is
		// read.
		ctx.getAgent().setAuthenticationKey("wrong");
		task().runBackup();

		ctx = savedContext(DataProtectionPolicyTask.class);
		assertEquals(1, alertLines().size());
		assertTrue(alertLines().get(0).getError().contains("wrong key"));
		// The last log line ends with the agent's host and port.
		assertTrue(ctx.getLog().get(ctx.getLog().size() - 1).endsWith("127.0.0.1:" + backupAgent.getPort()));
		assertTrue(DiskSafeMetaData.load(safeDir).getAllDevices().isEmpty());
	}

	@Test
	public void mergingPointsTheDiskSafeDoesNotHoldAlertsForEachAndKeepsTheContext() throws Exception {
		dsmd.save();
		// Ids 7 and 9 are not in the empty safe; the single alert gets one line per id, in the
		// order given.
		ctx.getTaskInstance().getDataValues().put(MergeRecoveryPointsTask.RECOVERY_POINT_IDS, Arrays.asList(7L, 9L));
		new MergeRecoveryPointsTask(ctx).run();

		ctx = savedContext(MergeRecoveryPointsTask.class);
		assertEquals(1, ctx.getAlerts().size());
		assertEquals(Arrays.asList("7"), alertLines().get(0).getArgs());
		assertEquals(Arrays.asList("9"), alertLines().get(1).getArgs());
	}

	@Test
	public void selectingAllFoundDevices() throws Exception {
		Device disabled = device("disabled", Device.ContentType.EXT4, "/d");
		dsmd.mergeDevice(disabled);
		DataProtectionPolicyTask task = task();
		// Replacing the task's own loaded metadata with dsmd makes the changes done during
		// selection visible to the assertions.
		task.dsmd = dsmd;
		Device fresh = device("new", Device.ContentType.EXT4, "/n");
		Device unmounted = device("unmounted", Device.ContentType.NTFS, null);
		List<Device> found = Arrays.asList(device("mbr", Device.ContentType.MBR, null), device("raw", Device.ContentType.UNRECOGNIZED, "/r"), fresh, device("disabled", Device.ContentType.EXT4, "/d"), unmounted);

		List<Device> selected = task.selectDevicesForBackup(found);

		assertEquals(Arrays.asList(fresh), selected);
		assertTrue(dsmd.getAllDevices().get(dsmd.getAllDevices().indexOf(fresh)).isEnabled());
		// The lookups build a new Device with only the id, so they rely on Device equality
		// matching on the unique id.
		assertFalse(dsmd.getAllDevices().contains(device("raw", null, null)));
		assertEquals(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE, stats("disabled").getState());
		assertEquals(DataProtectionPolicyDeviceState.NOT_MOUNTED, stats("unmounted").getState());
		assertEquals(DataProtectionPolicyDeviceState.TODO, stats("new").getState());
		assertTrue(ctx.getAlerts().isEmpty());
	}

	@Test
	public void selectingOnlyTheDevicesSelectedInTheDiskSafe() throws Exception {
		// When not every found device is backed up, only enabled devices in the safe are: chosen
		// is selected, missing is expected but absent and raises an alert with its mount point
		// then its id, off stays disabled, and new is added to the safe but disabled.
		dsmd.setBackupAllFoundDevices(false);
		for (String id : new String[] { "chosen", "missing", "off" }) {
			Device device = device(id, Device.ContentType.EXT3, "/" + id);
			device.setEnabled(!id.equals("off"));
			dsmd.mergeDevice(device);
		}
		DataProtectionPolicyTask task = task();
		task.dsmd = dsmd;
		Device chosen = device("chosen", Device.ContentType.EXT3, "/chosen");
		List<Device> found = Arrays.asList(chosen, device("off", Device.ContentType.EXT3, "/off"), device("new", Device.ContentType.EXT3, "/new"));

		List<Device> selected = task.selectDevicesForBackup(found);

		assertEquals(Arrays.asList(chosen), selected);
		assertFalse(dsmd.getAllDevices().get(dsmd.getAllDevices().indexOf(device("new", null, null))).isEnabled());
		assertEquals(DataProtectionPolicyDeviceState.EXPECTED_AND_NOT_FOUND, stats("missing").getState());
		assertEquals(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE, stats("off").getState());
		assertEquals(DataProtectionPolicyDeviceState.DISABLED_IN_DISK_SAFE, stats("new").getState());
		assertEquals(Arrays.asList("/missing", "missing"), alertLines().get(0).getArgs());
	}

	@Test
	public void selectingOnlySelectedDevicesWhenAllAreDisabledSelectsNone() throws Exception {
		dsmd.setBackupAllFoundDevices(false);
		dsmd.mergeDevice(device("off", Device.ContentType.EXT3, "/off"));
		DataProtectionPolicyTask task = task();
		task.dsmd = dsmd;

		// With every device disabled nothing is selected, and one ERROR alert is raised.
		assertTrue(task.selectDevicesForBackup(Arrays.asList(device("off", Device.ContentType.EXT3, "/off"))).isEmpty());
		assertEquals(1, ctx.getAlerts().size());
		assertEquals(TaskAlert.AlertLevel.ERROR, ctx.getAlerts().get(0).getLevel());
	}

	/**
	 * setUp is expected to wrap a HardQuotaException in a RuntimeException; fail runs if setUp
	 * returns normally.
	 */
	private void setUpStopsOnTheHardQuota() throws Exception {
		dsmd.save();
		try {
			new DataProtectionPolicyTask(ctx).setUp();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof HardQuotaException);
		}
	}

	@Test
	public void setUpWithAHardQuotaTheDiskCannotMeetAlertsAndStops() throws Exception {
		// A hard quota of 101 that the disk cannot meet; the value shows up as the first argument
		// of the second alert line.
		ServerFacade.getServerProperties().setHardQuota(101);
		setUpStopsOnTheHardQuota();
		assertEquals(1, ctx.getAlerts().size());
		assertEquals(TaskAlert.AlertLevel.ERROR, ctx.getAlerts().get(0).getLevel());
		assertEquals("101", alertLines().get(1).getArgs().get(0));
	}

	/**
	 * Creates a point, adds a complete MBR partition-table member for each given id, and marks the
	 * backup finished; with no ids it makes an empty finished point.
	 */
	private RecoveryPoint point(String... completeDevices) throws Exception {
		RecoveryPoint rp = dsmd.newRecoveryPoint(OSType.LINUX);
		for (String id : completeDevices) {
			rp.startAddPartitionTableMember(id, Device.DeviceType.DISK, Device.ContentType.MBR, 512L, "/dev/" + id, new DiskInfo(512), null, RecoveryPointMembership.BackupType.PARTITION_TABLE).startTransaction();
			rp.memberComplete(true, id, null);
		}
		rp.backupFinished();
		return rp;
	}

	@Test
	public void rotationMergesTheOldestDeletablePointsButNotTheNewestCompleteOfADevice() throws Exception {
		// The agent serves no devices, so what is checked is the merge step of the run.
		startAgent();
		point("A", "B");
		point("A");
		point("A");
		point("A");
		final List<Long> asked = new ArrayList<Long>();
		dsmd.save();
		// The subclass records the ids passed to doMerge and then calls the real merge, so the
		// merge still happens.
		DataProtectionPolicyTask task = new DataProtectionPolicyTask(ctx) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doMerge(List<Long> recoveryPointIds) throws InterruptedException {
				asked.addAll(recoveryPointIds);
				super.doMerge(recoveryPointIds);
			}
		};
		task.setUp();
		task.runBackup();

		// Points are numbered 1..4 in order of creation: 1 holds A and B, 2 to 4 hold A; 2 and 3
		// are merged, 1 stays as the newest complete point of B and 4 as the newest complete point
		// of A.
		assertEquals(Arrays.asList(2L, 3L), asked);
		List<Long> left = new ArrayList<Long>();
		for (RecoveryPoint rp : DiskSafeMetaData.load(safeDir).getNondeletedRecoveryPoints()) {
			left.add(rp.getId());
		}
		Collections.sort(left);
		assertEquals(Arrays.asList(1L, 4L), left);
	}

	@Test
	public void rotationKeepsAPointWhoseBlockStoreRefusesTheMergeAndSaysWhich() throws Exception {
		startAgent();
		point("A");
		// Point 2 gets only a completed SEED membership of B; its block store refuses the merge,
		// so it stays AVAILABLE among the three points left and is named by the last alert line.
		RecoveryPoint refused = point();
		refused.getRecoveryPointMemberships().add(new RecoveryPointMembership("B", Device.DeviceType.PARTITION, Device.ContentType.EXT4, 4096L, "/dev/B", new DiskInfo(4096), null, RecoveryPointMembership.BackupType.SEED, null));
		refused.memberComplete(true, "B", null);
		point("A");
		point("A", "B");
		DataProtectionPolicyTask task = task();
		task.runBackup();

		List<RecoveryPoint> left = DiskSafeMetaData.load(safeDir).getNondeletedRecoveryPoints();
		assertEquals(3, left.size());
		assertEquals(Long.valueOf(2), left.get(0).getId());
		assertEquals(RecoveryPoint.RecoveryPointState.AVAILABLE, left.get(0).getState());
		TaskAlert.Line line = alertLines().get(alertLines().size() - 1);
		assertEquals(Arrays.asList("2"), line.getArgs());
		assertTrue(line.getError(), line.getError().contains("syntax error"));
	}

	@Test
	public void setUpWithAVolumeOverItsHardQuotaAlertsAndStops() throws Exception {
		// Puts a 2048-byte block store file into the safe, then points the context at a volume
		// over the safe folder with quotas 512.0 and 1024.0 of type DELTA_SIZE.
		try (RandomAccessFile store = new RandomAccessFile(new File(safeDir, "dev" + DiskSafeMetaData.BLOCK_STORE_SUFFIX), "rw")) {
			store.setLength(2048);
		}
		ctx.setDiskSafePointer(new DiskSafePointer(safeDir.getPath(), new Volume("vol", 512.0, 1024.0, com.dalralin.backup.server.om.entity.Volume.VolumeQuotaType.DELTA_SIZE, Arrays.asList(safeDir.getPath()))));
		setUpStopsOnTheHardQuota();
		// The second and third alert lines carry these formatted sizes, the volume name and "-100"
		// as arguments.
		assertEquals(Arrays.asList("1 KB", "vol"), alertLines().get(1).getArgs());
		assertEquals(Arrays.asList("-1 KB", "1 KB", "-100"), alertLines().get(2).getArgs());
	}
}
