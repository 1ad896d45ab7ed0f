/*
 * Checks that AbstractBlockStore.readBlockBitmap turns the allocation extents of one recovery
 * point into a block bitmap. setUp creates an in-memory SQLite table of (point, start, count) rows
 * and a DiskSafeBlockStore subclass whose readAllocationExtents serves those rows for the
 * requested point id. addExtent inserts rows, and each test then reads the bitmap of a
 * RecoveryPoint built over that store.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.FsException;

public class AbstractBlockStoreTest {
	private Connection extentsDb;
	private AbstractBlockStore store;

	@Before
	public void setUp() throws SQLException {
		// the store's own extent SQL is hidden, so the extents come from a table of this test
		extentsDb = DriverManager.getConnection("jdbc:sqlite::memory:");
		extentsDb.createStatement().execute("CREATE TABLE extents (point INTEGER, start INTEGER, count INTEGER)");
		store = new DiskSafeBlockStore(new File("unused.db"), 0, null, null) {
			@Override
			protected AllocationExtentsReader readAllocationExtents(long pointId) {
				try {
					PreparedStatement ps = extentsDb.prepareStatement("SELECT start, count FROM extents WHERE point = ?");
					ps.setLong(1, pointId);
					// Any SQLException is wrapped in IllegalStateException because the overriding
					// method declares no checked exception and so cannot throw one.
					return new AllocationExtentsReader(pointId, ps, ps.executeQuery());
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	@After
	public void tearDown() throws SQLException {
		extentsDb.close();
	}

	private void addExtent(long point, long start, long count) throws SQLException {
		PreparedStatement ps = extentsDb.prepareStatement("INSERT INTO extents VALUES (?, ?, ?)");
		ps.setLong(1, point);
		ps.setLong(2, start);
		ps.setLong(3, count);
		ps.executeUpdate();
	}

	@Test
	public void readBlockBitmapMarksExactlyTheBlocksOfThePointsExtents() throws Exception {
		// Point 7 covers blocks [0,3), [60,70) and block 199, the last one of a 200-block point;
		// the point 8 row at blocks 100..149 must not show up, so the query's point filter is
		// exercised too.
		addExtent(7, 0, 3);
		addExtent(7, 60, 10);
		addExtent(7, 199, 1);
		addExtent(8, 100, 50);
		BlockBitmap bitmap = AbstractBlockStore.readBlockBitmap(new RecoveryPoint(store, 7, 200, null));
		for (long block = 0; block < 200; block++) {
			boolean expected = block < 3 || (block >= 60 && block < 70) || block == 199;
			assertEquals("block " + block, expected, bitmap.isAllocated(block));
		}
	}

	@Test(expected = FsException.class)
	public void readBlockBitmapRefusesAnExtentPastTheEndOfThePoint() throws Exception {
		// Start 195 with count 10 covers blocks 195..204, which runs past block 199, the last one
		// of the 200-block point, so the read must throw FsException.
		addExtent(7, 195, 10);
		AbstractBlockStore.readBlockBitmap(new RecoveryPoint(store, 7, 200, null));
	}
}
