/*
 * Serializable description of a database server instance: connection details plus data and install
 * directories. Everything is fixed at construction except the hostname, which setHostname can
 * replace.
 */
package com.dalralin.backup.server.db;

import java.io.Serializable;

public class DatabaseInstanceSpec implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given; in the code shown only its getter reads it.
	 */
	private boolean useAlternateHostname;

	private String hostname;

	/**
	 * Boxed, so it may be null; DatabaseConnectionInfoFactory would then put the text null into
	 * the URL as the port.
	 */
	private Integer portNumber;

	private String username;

	private String password;

	private String dataDir;

	private String installDir;

	public DatabaseInstanceSpec(boolean useAlternateHostname, String hostname, Integer portNumber, String username, String password, String dataDir, String installDir) {
		this.useAlternateHostname = useAlternateHostname;
		this.hostname = hostname;
		this.portNumber = portNumber;
		this.username = username;
		this.password = password;
		this.dataDir = dataDir;
		this.installDir = installDir;
	}

	public boolean getUseAlternateHostname() {
		return useAlternateHostname;
	}

	public String getHostname() {
		return hostname;
	}

	/**
	 * The only setter in this class.
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDataDir() {
		return dataDir;
	}

	public String getInstallDir() {
		return installDir;
	}
}
