/*
 * Converts discovered database instances and databases into the metadata entities that a recovery
 * point stores. Also tells whether a file name looks like a driver jar.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;

public class DatabaseFacade {
	public static DatabaseInstance translateForMetaData(InstanceDiscovery instance) {
		return new DatabaseInstance(instance.getDataDir(), instance.getInstallDir(), instance.getVersion());
	}

	public static Database translateForMetaData(DatabaseDiscovery database) {
		return new Database(database.getName(), database.getTableCount(), database.getSizeBytes());
	}

	public static boolean validDatabaseDriverName(String fileName) {
		// The check ignores case, so "Driver.JAR" passes and "driver.zip" does not.
		return fileName.toLowerCase().endsWith(".jar");
	}
}
