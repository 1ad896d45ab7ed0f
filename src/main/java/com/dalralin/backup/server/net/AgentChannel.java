/*
 * Talks to an agent over one TCP socket, using length-delimited protobuf messages. authenticate is
 * the first exchange: it sends the key and returns the agent's OS flags, or throws if the agent
 * refuses. After that, send and receive carry requests and replies in turn.
 */
package com.dalralin.backup.server.net;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

public class AgentChannel {
	@I18NMessage("The agent refused the authentication: {0}")
	public static final String AUTH_REFUSED = "AgentChannel.auth-refused";

	@I18NMessage("The agent closed the connection")
	public static final String CONNECTION_CLOSED = "AgentChannel.connection-closed";

	private final Socket socket;

	private final InputStream in;

	private final OutputStream out;

	public AgentChannel(String host, int port) throws IOException {
		// The connection opens in the constructor. Both streams are buffered.
		socket = new Socket(host, port);
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	public CommonProto.SystemVersionInfo.OsFlags authenticate(String key) throws IOException {
		send(CommonProto.Request.newBuilder().setAuth(CommonProto.AuthRequest.newBuilder().setKey(key)).build());
		CommonProto.AuthResponse response = receive(CommonProto.AuthResponse.parser());
		if (!response.getAccepted()) {
			throw new IOException(Msg.createMsg(AUTH_REFUSED, response.getError()).toString());
		}
		return response.getSystemVersionInfo().getOsFlags();
	}

	public void send(CommonProto.Request request) throws IOException {
		request.writeDelimitedTo(out);
		// Flushing pushes the buffered request onto the socket. Without it, a following receive
		// could wait for a reply to a request that was never sent.
		out.flush();
	}

	public <T extends MessageLite> T receive(Parser<T> parser) throws IOException {
		// parseDelimitedFrom returns null at a clean end of stream. That case is turned into an
		// EOFException here.
		T message = parser.parseDelimitedFrom(in);
		if (message == null) {
			throw new EOFException(Msg.createMsg(CONNECTION_CLOSED).toString());
		}
		return message;
	}

	public void close() {
		try {
			// Closing the socket also closes its streams. Any error while closing is ignored.
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
