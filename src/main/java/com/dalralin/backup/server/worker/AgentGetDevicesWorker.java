/*
 * Asks a connected agent for its device list and keeps the reply. run sends one device-list
 * request and reads one DeviceList back over the same channel. A channel IOException or an error
 * text inside the reply both end run with a WorkerException. getDevices returns null until run has
 * read a reply.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.AgentChannel;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.DeviceProto;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.IOException;

import mazz.i18n.annotation.I18NMessage;

public class AgentGetDevicesWorker {
	@I18NMessage("The agent could not list its devices: {0}")
	public static final String DEVICE_LIST_REFUSED = "AgentGetDevicesWorker.device-list-refused";

	private final AgentChannel channel;

	private DeviceProto.DeviceList devices;

	public AgentGetDevicesWorker(TaskExecutionContext ctx, AgentChannel channel) {
		this.channel = channel;
	}

	public void run() throws WorkerException {
		try {
			channel.send(CommonProto.Request.newBuilder().setDeviceList(DeviceProto.DeviceListRequest.getDefaultInstance()).build());
			devices = channel.receive(DeviceProto.DeviceList.parser());
		} catch (IOException e) {
			throw new WorkerException(e, WorkerException.AGENT_CONNECTION_FAILED, e.getMessage());
		}
		// The agent can answer and still refuse: a non-empty error means failure, even though
		// devices already holds the reply.
		if (!devices.getError().isEmpty()) {
			throw new WorkerException(DEVICE_LIST_REFUSED, devices.getError());
		}
	}

	public DeviceProto.DeviceList getDevices() {
		return devices;
	}
}
