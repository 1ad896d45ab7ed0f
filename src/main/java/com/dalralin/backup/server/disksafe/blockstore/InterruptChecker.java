/*
 * Callback that long operations poll; it stops them by throwing InterruptedException.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public interface InterruptChecker {
	void checkInterrupt() throws InterruptedException;
}
