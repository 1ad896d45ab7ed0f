/*
 * JPA entity for an agent host, with a generated id. The hostname and agent type are fixed at
 * construction; the port, key, description and OS type are set afterwards.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Agent implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum AgentOSType {
		WINDOWS, LINUX
	}

	@Id
	@GeneratedValue
	private Long id;

	private String hostname;

	private Integer portNumber;

	private String agentType;

	/**
	 * Starts as an empty string, not null, until a key is set.
	 */
	private String authenticationKey = "";

	private String description;

	@Enumerated(EnumType.STRING)
	private AgentOSType agentOSType;

	/**
	 * Defaults to false; the class offers no setter for it.
	 */
	private boolean mySQLAddOnEnabled;

	/**
	 * No-argument constructor for JPA.
	 */
	protected Agent() {
	}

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
