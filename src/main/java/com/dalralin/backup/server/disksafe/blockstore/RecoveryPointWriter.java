/*
 * Inserts the recovery point row with its total block count and closes that statement. It then
 * prepares a block insert that every writeBlock call reuses through the returned lambda. Failures
 * while preparing report the point id; failures while writing report the block number.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

// Writes a device's blocks into one recovery point of its block store.
public interface RecoveryPointWriter {
	@I18NMessage("Failed to add recovery point {0} to the block store")
	String addRecoveryPointError = "BlockStore.add-recovery-point-error";

	@I18NMessage("Failed to write block {0}")
	String writeBlockError = "BlockStore.write-block-error";

	void writeBlock(long blockNumber, byte[] data) throws BlockStoreException;

	// Adds the point to the store, then writes its blocks through the store's own statements.
	static RecoveryPointWriter open(AbstractBlockStore store, long pointId, long totalBlockCount) throws BlockStoreException {
		PreparedStatement insertBlock;
		try {
			PreparedStatement insertPoint = store.connection.prepareStatement(store.getInsertRecoveryPointSQL());
			try {
				insertPoint.setLong(1, pointId);
				insertPoint.setLong(2, totalBlockCount);
				insertPoint.executeUpdate();
			} finally {
				// Closed in finally, so the insert statement is released even when executeUpdate
				// throws.
				insertPoint.close();
			}
			insertBlock = store.connection.prepareStatement(store.getInsertBlockSQL());
		} catch (SQLException ex) {
			throw new BlockStoreException(ex, addRecoveryPointError, pointId);
		}
		// Each call rebinds all three parameters, so the shared statement carries no values from
		// one block to the next.
		return (blockNumber, data) -> {
			try {
				insertBlock.setLong(1, pointId);
				insertBlock.setLong(2, blockNumber);
				insertBlock.setBytes(3, data);
				insertBlock.executeUpdate();
			} catch (SQLException ex) {
				throw new BlockStoreException(ex, writeBlockError, blockNumber);
			}
		};
	}
}
