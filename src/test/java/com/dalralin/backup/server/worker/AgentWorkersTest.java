/*
 * Runs the agent workers against a real BackupAgent on a free local port that serves two image
 * files. disk.img holds 8192 random bytes ending its first sector in the MBR boot signature;
 * data.img holds three 4096-byte blocks plus 100 bytes and is mounted at /data. Each test gets
 * fresh images and an AgentChannel authenticated with the agent's key, and both are closed
 * afterwards. All workers share ctx and the channel. For a backup, the request worker runs before
 * the backup worker on the same channel; the backup worker hands each block to a writer callback
 * and reads earlier blocks through a reader callback.
 */
package com.dalralin.backup.server.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.agent.BackupAgent;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.exception.HardQuotaException;
import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentWorkersTest {
	private static final BackupProto.BackupRequest.BackupMode ALL = BackupProto.BackupRequest.BackupMode.AllBlocks;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final TaskExecutionContext ctx = new TaskExecutionContext();

	private File disk;

	private File data;

	private BackupAgent agent;

	private AgentChannel channel;

	@Before
	public void startAgent() throws IOException {
		// A fixed seed gives both images the same contents on every run.
		Random random = new Random(42);
		byte[] mbr = new byte[8192];
		random.nextBytes(mbr);
		// Bytes 510 and 511 hold the 0x55AA boot signature, which is what makes disk.img an MBR
		// device.
		mbr[510] = 0x55;
		mbr[511] = (byte) 0xAA;
		disk = tmp.newFile("disk.img");
		Files.write(disk.toPath(), mbr);
		byte[] content = new byte[3 * 4096 + 100];
		random.nextBytes(content);
		// Clearing byte 510 ensures data.img cannot carry the boot signature.
		content[510] = 0;
		data = tmp.newFile("data.img");
		Files.write(data.toPath(), content);
		// The disk is listed by path alone and is unmounted; data is listed as path@/data.
		agent = new BackupAgent(0, "secret", Arrays.asList(disk.getPath(), data.getPath() + "@/data"));
		channel = new AgentChannel("127.0.0.1", agent.getPort());
		channel.authenticate("secret");
	}

	@After
	public void stopAgent() throws IOException {
		channel.close();
		agent.close();
	}

	/**
	 * Runs a new get-devices worker on every call and returns the device whose path matches, or
	 * null.
	 */
	private DeviceProto.Device device(File file) throws WorkerException {
		AgentGetDevicesWorker worker = new AgentGetDevicesWorker(ctx, channel);
		worker.run();
		for (DeviceProto.Device device : worker.getDevices().getDevicesList()) {
			if (device.getDevicePath().equals(file.getPath())) {
				return device;
			}
		}
		return null;
	}

	private AgentBackupSpec spec(String deviceId, boolean seed) {
		AgentBackupSpec spec = new AgentBackupSpec();
		spec.setDeviceID(deviceId);
		spec.setSeed(seed);
		spec.setForceMD5(false);
		return spec;
	}

	/**
	 * Splits the file into 4096-byte blocks keyed by index and zero-pads the last one; data.img's
	 * 12,388 bytes give full blocks 0..2 and a block 3 of 100 bytes plus 3996 zeros.
	 */
	private static Map<Long, byte[]> blocks(File file) throws IOException {
		Map<Long, byte[]> blocks = new TreeMap<Long, byte[]>();
		byte[] content = Files.readAllBytes(file.toPath());
		for (int offset = 0; offset < content.length; offset += 4096) {
			blocks.put((long) offset / 4096, Arrays.copyOf(Arrays.copyOfRange(content, offset, Math.min(offset + 4096, content.length)), 4096));
		}
		return blocks;
	}

	@Test
	public void getDevicesListsBothFileDevices() throws WorkerException {
		AgentGetDevicesWorker worker = new AgentGetDevicesWorker(ctx, channel);
		worker.run();
		assertEquals(2, worker.getDevices().getDevicesCount());
		DeviceProto.Device first = worker.getDevices().getDevices(0);
		assertEquals(disk.getPath(), first.getDevicePath());
		assertEquals(8192, first.getDeviceSize());
		assertEquals(DeviceProto.Device.ContentType.MBR, first.getContentType());
		assertFalse(first.getMounted());
		DeviceProto.Device second = worker.getDevices().getDevices(1);
		assertEquals(3 * 4096 + 100, second.getDeviceSize());
		assertEquals(Arrays.asList("/data"), second.getMountPointsList());
		assertFalse(first.getUniqueId().equals(second.getUniqueId()));
	}

	@Test
	public void partitionTableIsTheMbrSector() throws Exception {
		AgentBackupPartitionTableWorker worker = new AgentBackupPartitionTableWorker(ctx, channel, device(disk).getUniqueId());
		worker.run();
		assertTrue(worker.getSuccessful());
		assertEquals(1, worker.getSectorDataMap().size());
		// The single entry, at sector 0, equals the first 512 bytes of disk.img.
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(disk.toPath()), 512), worker.getSectorDataMap().get(0L));
	}

	@Test
	public void seedBackupWritesEveryBlockOfTheDevice() throws Exception {
		DeviceProto.Device device = device(data);
		AgentBackupSpec spec = spec(device.getUniqueId(), true);
		// Only the id, the path, the size and the mounted flag are given to the Device behind
		// these stats.
		DataProtectionPolicyDeviceStats stats = new DataProtectionPolicyDeviceStats(new Device(device.getUniqueId(), data.getPath(), device.getDeviceSize(), null, null, null, null, true));
		AgentBackupRequestWorker request = new AgentBackupRequestWorker(ctx, channel, ALL, spec, stats);
		request.run();
		assertFalse(request.getNeedMd5s());
		// 12,388 bytes round up to 4 blocks of 4096, and a seed needs no MD5s.
		assertEquals(Long.valueOf(4), request.getFileSystemNumBlocks());
		assertEquals(16, request.getNewSessionKey().length);

		Map<Long, byte[]> written = new TreeMap<Long, byte[]>();
		// A seed passes no reader, since there is no previous point to compare against.
		AgentBackupWorker worker = new AgentBackupWorker(ctx, channel, ALL, spec, written::put, null, stats);
		worker.run();
		assertEquals(IAgentWorker.WorkerState.SUCCESS, worker.getWorkerState());
		Map<Long, byte[]> expected = blocks(data);
		assertEquals(expected.keySet(), written.keySet());
		for (Long block : expected.keySet()) {
			assertArrayEquals(expected.get(block), written.get(block));
		}
		assertEquals(4, stats.getBlocksTransferred());
	}

	@Test
	public void backupOverAPreviousPointWritesOnlyTheChangedBlocks() throws Exception {
		Map<Long, byte[]> previous = blocks(data);
		try (RandomAccessFile raf = new RandomAccessFile(data, "rw")) {
			// Offset 2 * 4096 + 7 = 8199 is byte 7 of block 2, and the bitwise complement always
			// changes it.
			raf.seek(2 * 4096 + 7);
			raf.write(~previous.get(2L)[7]);
		}
		AgentBackupSpec spec = spec(device(data).getUniqueId(), false);
		AgentBackupRequestWorker request = new AgentBackupRequestWorker(ctx, channel, ALL, spec, null);
		request.run();
		assertTrue(request.getNeedMd5s());

		Map<Long, byte[]> written = new TreeMap<Long, byte[]>();
		// previous::get serves the blocks as they were before the change, so the only block
		// written is block 2.
		AgentBackupWorker worker = new AgentBackupWorker(ctx, channel, ALL, spec, written::put, previous::get, null);
		worker.run();
		assertEquals(Arrays.asList(2L), Arrays.asList(written.keySet().toArray()));
		assertArrayEquals(blocks(data).get(2L), written.get(2L));
	}

	@Test
	public void hardQuotaOnWriteIsTheCauseAndTheChannelStaysInStep() throws Exception {
		AgentBackupSpec spec = spec(device(data).getUniqueId(), true);
		new AgentBackupRequestWorker(ctx, channel, ALL, spec, null).run();
		AgentBackupWorker worker = new AgentBackupWorker(ctx, channel, ALL, spec, (block, bytes) -> {
			// The writer fails on the first block with a BlockStoreException that wraps a
			// HardQuotaException.
			throw new BlockStoreException(new HardQuotaException(), "quota");
		}, null, null);
		try {
			worker.run();
			fail();
		} catch (AgentWorkerException e) {
			// The worker's exception carries the HardQuotaException itself as its cause, not the
			// wrapping BlockStoreException.
			assertTrue(e.getCause() instanceof HardQuotaException);
		}
		assertEquals(IAgentWorker.WorkerState.FAILED, worker.getWorkerState());
		// A later device query on the same channel still gets the right answer, showing the failed
		// backup left the protocol in step.
		assertEquals(data.getPath(), device(data).getDevicePath());
	}

	@Test
	public void agentRefusals() throws Exception {
		try {
			// An unknown device id is refused by the request worker.
			new AgentBackupRequestWorker(ctx, channel, ALL, spec("no-such-device", true), null).run();
			fail();
		} catch (AgentWorkerException expected) {
		}
		try {
			// data.img has no boot signature, so reading it as a partition table is refused.
			new AgentBackupPartitionTableWorker(ctx, channel, device(data).getUniqueId()).run();
			fail();
		} catch (WorkerException expected) {
		}
		// A second channel with the wrong key fails to authenticate with an IOException.
		AgentChannel other = new AgentChannel("127.0.0.1", agent.getPort());
		try {
			other.authenticate("wrong");
			fail();
		} catch (IOException expected) {
		} finally {
			other.close();
		}
	}
}
