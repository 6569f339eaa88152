/*
 * Wraps a kick-off notification packet and copies its integer attributes 21 and 22 into the
 * heartbeat interval and the timeout; the two reset methods overwrite them with fixed values.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

/**
 * 踢下线通知消息.
 */
public final class KickOffNotify extends BaseMessage {
	private int heartbeatInterval;
	
	private int timeout;

	/**
	 * @param req
	 */
	public KickOffNotify(TransactionPacket req) {
		super(req, Command.KickOff);
        active = true;
        // Both values come straight from the packet, so they are whatever the sender put in
        // attributes 21 and 22.
        heartbeatInterval = req.getIntAttribute((byte) 21);
        timeout = req.getIntAttribute((byte) 22);
	}
	
	/**
	 * @return the heartbeatInterval
	 */
	public final int getHeartbeatInterval() {
		return heartbeatInterval;
	}
	
	/**
	 * 获得超时时间.
	 * */
	public final int getTimeout(){
		return timeout;
	}

	/**
	 * 重置超时时间.
	 * */
	public final void resetTimeout(){
		// Replaces the received timeout with the fixed value 60 and discards the packet's value.
		timeout = 60;
	}
	
	/**
	 * 重置心跳间隔.
	 * */
	public final void resetHeartbeatInterval(){
		heartbeatInterval = 2;
	}
}
