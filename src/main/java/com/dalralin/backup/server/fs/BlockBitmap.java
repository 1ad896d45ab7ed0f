/*
 * Tracks which blocks of a device are allocated, one bit per block, packed 64 to a long. Extents
 * are checked against the device's block count.
 */
package com.dalralin.backup.server.fs;

import mazz.i18n.annotation.I18NMessage;

public class BlockBitmap {
	@I18NMessage("Allocation extent at block {0} ({1} blocks) lies past the {2} blocks of the device")
	public static final String extentPastEndError = "BlockBitmap.extent-past-end-error";

	private final long blockCount;
	private final long[] words;

	public BlockBitmap(long blockCount) {
		this.blockCount = blockCount;
		// The word count rounds up; for example, 100 blocks need (100+63)>>>6 = 2 longs.
		this.words = new long[(int) ((blockCount + 63) >>> 6)];
	}

	public void setAllocated(long startBlock, long count) throws FsException {
		// The extent must end within the device. For example, start 90 with count 20 on 100 blocks
		// is rejected.
		if (startBlock + count > blockCount) {
			throw new FsException(extentPastEndError, startBlock, count, blockCount);
		}
		for (long block = startBlock; block < startBlock + count; block++) {
			// Java shifts a long by only the low 6 bits of the count, so block 70 sets bit 6 of
			// word 1.
			words[(int) (block >>> 6)] |= 1L << block;
		}
	}

	public boolean isAllocated(long block) {
		return (words[(int) (block >>> 6)] & (1L << block)) != 0;
	}
}
