package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

public class Agent implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum AgentOSType {
		WINDOWS, LINUX
	}

	private Long id;

	private String hostname;

	private Integer portNumber;

	private String agentType;

	private String authenticationKey = "";

	private String description;

	private AgentOSType agentOSType;

	private boolean mySQLAddOnEnabled;

	public Agent(String hostname, String agentType) {
		this.hostname = hostname;
		this.agentType = agentType;
	}

	public String getHostname() {
		return hostname;
	}

	public Integer getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public String getAuthenticationKey() {
		return authenticationKey;
	}

	public void setAuthenticationKey(String authenticationKey) {
		this.authenticationKey = authenticationKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAgentOSType(AgentOSType agentOSType) {
		this.agentOSType = agentOSType;
	}

	public boolean isMySQLAddOnEnabled() {
		return mySQLAddOnEnabled;
	}
}
