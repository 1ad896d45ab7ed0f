/*
 * Checks that DatabaseInstanceDiscoveryWorker fails with WorkerException when nothing answers at
 * the instance's address, and that the connection then reports itself as not connected.
 */
package com.dalralin.backup.server.worker.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfoFactory;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class DatabaseInstanceDiscoveryWorkerTest {
	@Test
	public void unreachableInstanceFailsTheDiscovery() throws Exception {
		int port;
		// Binding to port 0 picks a free local port, and closing the socket at once leaves nothing
		// listening there for the discovery to reach.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		DatabaseInstanceSpec spec = new DatabaseInstanceSpec(true, "127.0.0.1", port, "backup", "secret", "/var/lib/mysql", "/usr");
		DatabaseConnection dc = DatabaseConnectionFactory.getDatabaseConnection(DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(spec));
		try {
			new DatabaseInstanceDiscoveryWorker(new TaskExecutionContext(), dc).run();
			fail();
		} catch (WorkerException expected) {
		}
		// After the failed discovery the connection must not be left open.
		assertFalse(dc.connected());
	}
}
