package com.dalralin.backup.server.facade;

import com.dalralin.GlobalUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServerFacade {
	static final String SERVER_PROPERTIES_FILE = "server.properties";

	static final String DATABASE_DRIVERS_DIR = "drivers";

	static final String HARD_QUOTA = "quota.hard";

	static final String SOFT_QUOTA = "quota.soft";

	private static ServerProperties serverProperties;

	// Read once from server.properties in the config folder; quotas missing there are 5% (hard) and 10% (soft).
	public static synchronized ServerProperties getServerProperties() {
		if (serverProperties == null) {
			Properties props = new Properties();
			File file = new File(GlobalUtil.configDir, SERVER_PROPERTIES_FILE);
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					props.load(in);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			serverProperties = new ServerProperties(Integer.valueOf(props.getProperty(HARD_QUOTA, "5")), Integer.valueOf(props.getProperty(SOFT_QUOTA, "10")));
		}
		return serverProperties;
	}

	// JDBC driver jars that the server adds to its class path at start.
	public static String getDatabaseDriversPath() {
		return new File(GlobalUtil.configDir, DATABASE_DRIVERS_DIR).getPath();
	}
}
