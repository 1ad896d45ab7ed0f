// Stand-in for the backup agent (the separate program on the protected machine): serves files of this machine as devices, a device's blocks being its file's blocks, on 127.0.0.1 only.
package com.dalralin.agent;

import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackupAgent implements Runnable {
	static final int BLOCK_SIZE = 4096;

	static final int BLOCKS_PER_MESSAGE = 256;

	private final ServerSocket serverSocket;

	private final String key;

	private final List<String> deviceSpecs;

	// device id -> session key and block digests of its last complete backup (the agent's change tracking)
	private final Map<String, Tracking> tracking = new ConcurrentHashMap<String, Tracking>();

	private static class Tracking {
		final byte[] sessionKey;
		final List<byte[]> digests;

		Tracking(byte[] sessionKey, List<byte[]> digests) {
			this.sessionKey = sessionKey;
			this.digests = digests;
		}
	}

	public BackupAgent(int port, String key, List<String> deviceSpecs) throws IOException {
		this.key = key;
		this.deviceSpecs = deviceSpecs;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this, "backup-agent");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "backup-agent-connection");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			boolean authenticated = false;
			String sessionDevice = null;
			BackupProto.BackupResponse session = null;
			CommonProto.Request request;
			while ((request = CommonProto.Request.parseDelimitedFrom(in)) != null) {
				String refusal = authenticated ? null : "not authenticated";
				switch (request.getBodyCase()) {
				case AUTH:
					authenticated = key.equals(request.getAuth().getKey());
					CommonProto.AuthResponse.Builder auth = CommonProto.AuthResponse.newBuilder().setAccepted(authenticated);
					if (authenticated) {
						auth.setSystemVersionInfo(CommonProto.SystemVersionInfo.newBuilder().setOsFlags(osFlags()));
					} else {
						auth.setError("wrong key");
					}
					write(out, auth.build());
					break;
				case DEVICE_LIST:
					DeviceProto.DeviceList.Builder list = DeviceProto.DeviceList.newBuilder();
					if (refusal != null) {
						list.setError(refusal);
					} else {
						for (String spec : deviceSpecs) {
							list.addDevices(device(spec));
						}
					}
					write(out, list.build());
					break;
				case PARTITION_TABLE:
					write(out, partitionTable(request.getPartitionTable().getDeviceId(), refusal));
					break;
				case BACKUP:
					BackupProto.BackupRequest backup = request.getBackup();
					session = backupResponse(backup, refusal);
					sessionDevice = session.getError().isEmpty() ? backup.getDeviceId() : null;
					write(out, session);
					break;
				case BLOCKS:
					String deviceId = request.getBlocks().getDeviceId();
					if (refusal == null && !deviceId.equals(sessionDevice)) {
						refusal = "no backup requested for device " + deviceId;
					}
					sendBlocks(out, deviceId, session, refusal);
					sessionDevice = null;
					break;
				default:
					return;
				}
			}
		} catch (IOException e) {
			System.err.println("backup-agent: " + e);
		}
	}

	private static void write(OutputStream out, MessageLite message) throws IOException {
		message.writeDelimitedTo(out);
		out.flush();
	}

	private static CommonProto.SystemVersionInfo.OsFlags osFlags() {
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows")) {
			return CommonProto.SystemVersionInfo.OsFlags.Windows;
		}
		if (os.startsWith("Linux")) {
			return CommonProto.SystemVersionInfo.OsFlags.Linux;
		}
		return CommonProto.SystemVersionInfo.OsFlags.Unknown;
	}

	// a device spec is FILE or FILE@MOUNTPOINT; only a device with a mount point is mounted
	private static File file(String spec) {
		int at = spec.indexOf('@');
		return new File(at < 0 ? spec : spec.substring(0, at));
	}

	private static String id(File file) throws IOException {
		return UUID.nameUUIDFromBytes(file.getCanonicalPath().getBytes(StandardCharsets.UTF_8)).toString();
	}

	private DeviceProto.Device device(String spec) throws IOException {
		File file = file(spec);
		DeviceProto.Device.ContentType contentType = contentType(file);
		DeviceProto.Device.Builder device = DeviceProto.Device.newBuilder()
				.setUniqueId(id(file))
				.setDevicePath(file.getPath())
				.setDeviceSize(file.length())
				.setBlockSize(BLOCK_SIZE)
				.setContentType(contentType)
				.setDeviceType(contentType == DeviceProto.Device.ContentType.MBR ? DeviceProto.Device.DeviceType.Disk : DeviceProto.Device.DeviceType.Partition);
		int at = spec.indexOf('@');
		if (at >= 0) {
			device.setMounted(true).addMountPoints(spec.substring(at + 1));
		}
		return device.build();
	}

	private static DeviceProto.Device.ContentType contentType(File file) throws IOException {
		byte[] head = new byte[2048];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.read(head);
		}
		if (new String(head, 3, 8, StandardCharsets.US_ASCII).equals("NTFS    ")) {
			return DeviceProto.Device.ContentType.NTFS;
		}
		if ((head[1080] & 0xff) == 0x53 && (head[1081] & 0xff) == 0xEF) {
			// ext superblock at 1024: incompatible feature "extents" means ext4, compatible feature "journal" ext3
			if ((head[1024 + 0x60] & 0x40) != 0) {
				return DeviceProto.Device.ContentType.Ext4;
			}
			return (head[1024 + 0x5C] & 0x04) != 0 ? DeviceProto.Device.ContentType.Ext3 : DeviceProto.Device.ContentType.Ext2;
		}
		if ((head[510] & 0xff) == 0x55 && (head[511] & 0xff) == 0xAA) {
			return DeviceProto.Device.ContentType.MBR;
		}
		return DeviceProto.Device.ContentType.Unrecognized;
	}

	private File deviceFile(String deviceId) throws IOException {
		for (String spec : deviceSpecs) {
			if (id(file(spec)).equals(deviceId)) {
				return file(spec);
			}
		}
		return null;
	}

	private BackupProto.PartitionTable partitionTable(String deviceId, String refusal) throws IOException {
		File file = refusal == null ? deviceFile(deviceId) : null;
		if (refusal == null && file == null) {
			refusal = "unknown device " + deviceId;
		}
		if (refusal == null && contentType(file) != DeviceProto.Device.ContentType.MBR) {
			refusal = "no partition table on " + file;
		}
		if (refusal != null) {
			return BackupProto.PartitionTable.newBuilder().setError(refusal).build();
		}
		byte[] sector = new byte[512];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.readFully(sector);
		}
		return BackupProto.PartitionTable.newBuilder().addSectors(BackupProto.Sector.newBuilder().setSector(0).setData(ByteString.copyFrom(sector))).build();
	}

	private BackupProto.BackupResponse backupResponse(BackupProto.BackupRequest request, String refusal) throws IOException {
		File file = refusal == null ? deviceFile(request.getDeviceId()) : null;
		if (refusal == null && file == null) {
			refusal = "unknown device " + request.getDeviceId();
		}
		if (refusal != null) {
			return BackupProto.BackupResponse.newBuilder().setError(refusal).build();
		}
		byte[] newKey = new byte[16];
		new SecureRandom().nextBytes(newKey);
		Tracking last = tracking.get(request.getDeviceId());
		boolean tracked = last != null && Arrays.equals(last.sessionKey, request.getLastSessionKey().toByteArray());
		long blocks = (file.length() + BLOCK_SIZE - 1) / BLOCK_SIZE;
		return BackupProto.BackupResponse.newBuilder()
				.setNewSessionKey(ByteString.copyFrom(newKey))
				.setFileSystemNumBlocks(blocks)
				.setFileSystemNumAllocatedBlocks(blocks)
				.setNeedChecksums(!request.getSeed() && (request.getForceMd5() || !tracked))
				.build();
	}

	// sends the device's blocks; with change tracking in sync, only the blocks changed since the last backup
	private void sendBlocks(OutputStream out, String deviceId, BackupProto.BackupResponse session, String refusal) throws IOException {
		if (refusal != null) {
			write(out, BackupProto.Blocks.newBuilder().setError(refusal).setLast(true).build());
			return;
		}
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		Tracking last = tracking.get(deviceId);
		List<byte[]> previous = session.getNeedChecksums() || last == null ? null : last.digests;
		List<byte[]> digests = new ArrayList<byte[]>();
		BackupProto.Blocks.Builder batch = BackupProto.Blocks.newBuilder();
		try (RandomAccessFile raf = new RandomAccessFile(deviceFile(deviceId), "r")) {
			long count = (raf.length() + BLOCK_SIZE - 1) / BLOCK_SIZE;
			for (long number = 0; number < count; number++) {
				byte[] block = new byte[BLOCK_SIZE];
				raf.seek(number * BLOCK_SIZE);
				raf.read(block);
				byte[] digest = md5.digest(block);
				digests.add(digest);
				if (previous != null && number < previous.size() && Arrays.equals(previous.get((int) number), digest)) {
					continue;
				}
				batch.addBlocks(BackupProto.Block.newBuilder().setNumber(number).setData(ByteString.copyFrom(block)));
				if (batch.getBlocksCount() == BLOCKS_PER_MESSAGE) {
					write(out, batch.build());
					batch = BackupProto.Blocks.newBuilder();
				}
			}
		}
		write(out, batch.setLast(true).build());
		tracking.put(deviceId, new Tracking(session.getNewSessionKey().toByteArray(), digests));
	}

	public static void main(String[] args) throws Exception {
		BackupAgent agent = new BackupAgent(Integer.parseInt(System.getProperty("agent.port")), System.getProperty("agent.key", ""), Arrays.asList(args));
		System.out.println("backup agent listening on 127.0.0.1:" + agent.getPort());
		Thread.currentThread().join();
	}
}
