/*
 * Contract for a recovery point block store: header statistics, page and free list counts,
 * deleting one recovery point's blocks with interrupt checks and progress reporting, starting a
 * vacuum over a number of pages, and closing or destroying the store. HeaderStats is an immutable
 * pair of counts that getHeaderStats returns.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import javax.crypto.Cipher;

public interface BlockStore {
	class HeaderStats {
		private final long blocksInStore;
		private final long blockBytesInStore;

		public HeaderStats(long blocksInStore, long blockBytesInStore) {
			this.blocksInStore = blocksInStore;
			this.blockBytesInStore = blockBytesInStore;
		}

		public long getBlocksInStore() {
			return blocksInStore;
		}

		public long getBlockBytesInStore() {
			return blockBytesInStore;
		}
	}

	HeaderStats getHeaderStats() throws BlockStoreException;

	boolean destroy() throws BlockStoreException;

	void close() throws BlockStoreException;

	long getFreeListCount() throws BlockStoreException;

	long getPageCount() throws BlockStoreException;

	long getPageSize() throws BlockStoreException;

	void deleteRecoveryPoint(long pointId, Cipher c, InterruptChecker sec,
			MergeProgress prog) throws BlockStoreException, InterruptedException;

	VacuumOperation startVacuum(int vacuumPageCount) throws BlockStoreException;
}
