/*
 * Carries a network change event with no packet behind it; the connected flag starts false and is
 * set by whoever raises the event.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.Command;

/**
 * 网络变更通知类.
 */
public final class NetworkChangedNotify extends BaseMessage {
	private boolean connected = false;
	
	public NetworkChangedNotify() {
		// The message is built with a null packet because the event comes from the device side and
		// not from the protocol.
		super(null, Command.NetworkChanged);
	}

	/**
	 * @param connected the connected to set
	 */
	public final void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * @return the connected
	 */
	public final boolean isConnected() {
		return connected;
	}
}
