/*
 * A vacuum started by a block store, advanced through continueVacuum and released by close.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public interface VacuumOperation {
	boolean continueVacuum() throws BlockStoreException;

	void close() throws BlockStoreException;
}
