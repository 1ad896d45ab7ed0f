/*
 * Prepares one read statement on the store's connection and returns a lambda that binds the point
 * id and the block number on each call. The lambda returns the first column of the first row, or
 * null when no row matches.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

// Reads a device's blocks from one recovery point of its block store; null for a block the point lacks.
public interface RecoveryPointReader {
	@I18NMessage("Failed to read block {0}")
	String readBlockError = "BlockStore.read-block-error";

	byte[] readBlock(long blockNumber) throws BlockStoreException;

	static RecoveryPointReader open(AbstractBlockStore store, long pointId) throws BlockStoreException {
		PreparedStatement readBlock;
		try {
			readBlock = store.connection.prepareStatement(store.getReadBlockSQL());
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, AbstractBlockStore.openRecoveryPointError, pointId);
		}
		return blockNumber -> {
			try {
				readBlock.setLong(1, pointId);
				readBlock.setLong(2, blockNumber);
				// Try-with-resources closes each result set, while every call keeps reusing the
				// same prepared statement.
				try (ResultSet rs = readBlock.executeQuery()) {
					return rs.next() ? rs.getBytes(1) : null;
				}
			} catch (SQLException ex) {
				throw new BlockStoreException(ex, readBlockError, blockNumber);
			}
		};
	}
}
