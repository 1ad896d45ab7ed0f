package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.TreeMap;

// Collects the sectors of a partition table member and writes them to the member's file on commit.
public class SectorWriter {
	private final File file;

	private TreeMap<Long, byte[]> sectors;

	public SectorWriter(File file) {
		this.file = file;
	}

	public void startTransaction() {
		sectors = new TreeMap<Long, byte[]>();
	}

	public void addSector(long sector, byte[] data) {
		sectors.put(sector, data);
	}

	public void close(boolean commit) {
		if (!commit) {
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(sectors);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
