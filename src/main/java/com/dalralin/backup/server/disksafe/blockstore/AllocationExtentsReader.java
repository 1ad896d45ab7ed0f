/*
 * Walks a result set of extent rows one row at a time. It exposes each row's first two columns in
 * package-visible fields and turns any SQLException into a BlockStoreException that names the
 * recovery point. Callers loop on next(), read startBlock and blockCount after each true result,
 * and then call close().
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

// One recovery point's allocated extents, a row each: first block, block count.
public class AllocationExtentsReader {
	@I18NMessage("Failed to read allocation extents of recovery point {0}")
	public static final String readExtentsError = "BlockStore.read-extents-error";

	private final long pointId;
	private final PreparedStatement ps;
	private final ResultSet rs;
	long startBlock;
	long blockCount;

	AllocationExtentsReader(long pointId, PreparedStatement ps, ResultSet rs) {
		this.pointId = pointId;
		this.ps = ps;
		this.rs = rs;
	}

	/**
	 * A false return leaves both fields holding the last row's values.
	 */
	boolean next() throws BlockStoreException {
		try {
			if (!rs.next()) {
				return false;
			}
			startBlock = rs.getLong(1);
			blockCount = rs.getLong(2);
			return true;
		} catch (SQLException e) {
			throw new BlockStoreException(e, readExtentsError, pointId);
		}
	}

	/**
	 * Closes the result set first, then the statement that produced it.
	 */
	void close() throws BlockStoreException {
		try {
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new BlockStoreException(e, readExtentsError, pointId);
		}
	}
}
