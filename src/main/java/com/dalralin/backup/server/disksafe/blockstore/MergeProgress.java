/*
 * Receives the progress of a recovery point delete: its start, free page counts before and after,
 * calculation phases, deleted block and byte counts, and whether it committed.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public interface MergeProgress {
	void startedMerge();

	void setFreePagesBefore(long pages);

	void setFreePagesAfter(long pages);

	void startedCalculatingUnallocated();

	void startedCalculatingResized();

	void startedCalculatingOverwritten();

	void calculatedBlocks(long blocks);

	void startedDeleting();

	void deletedBlocks(long blocks, long bytes);

	void finishedMerge(boolean committed);
}
