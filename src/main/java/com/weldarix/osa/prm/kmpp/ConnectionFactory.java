/*
 * Opens a fresh connection by closing every socket it opened before, resetting the shared
 * KmppConnection, and connecting a new socket to it. It returns null when the connect fails.
 */
package com.weldarix.osa.prm.kmpp;

import com.weldarix.osa.prm.socket.SocketWrap;

import java.util.ArrayList;

public final class ConnectionFactory {
	private static ArrayList connections = new ArrayList();
	public static KmppConnection connect(String host, int port) {
		for (Object socketObj : connections) {
			((SocketWrap) socketObj).close();
		}
		connections.clear();
		
		KmppConnection kmppConn = KmppConnection.getInstance();
		SocketWrap socket = new SocketWrap(kmppConn);
		connections.add(socket);
		if (!socket.connect(host, port)) {
			socket.close();
			kmppConn = null;
		} else {
			kmppConn.setSocket(socket);
		}
		return kmppConn;
	}
}
