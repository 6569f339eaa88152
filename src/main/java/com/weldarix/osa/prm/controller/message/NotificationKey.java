/*
 * Stores a string key together with the message type, session database id and message id it was
 * created for. All four are set once in the constructor and only read afterwards.
 */
package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.utils.Utility;

/**
 * 管理类
 * 
 */
public final class NotificationKey {
	// 管理Key
	private String key;
	
	// 消息id
	private int msgId;
	
	// 消息类型
	private MessageType msgType;
	
	// 会话数据库id
	private int sessionDbId;
	
	public NotificationKey(String key, MessageType msgType, int sessionDbId, int msgId) {
		this.key = key;
		this.msgType = msgType;
		this.sessionDbId = sessionDbId;
		this.msgId = msgId;
	}
	
	public final String getKey() {
		return key;
	}
	
	public final boolean matchesMsgId(int msgIdToMatch) {
		return msgId == msgIdToMatch;
	}
	
	public final MessageType getMsgType() {
		return msgType;
	}
	
	/**
	 * An id failing Utility.isValidRowId is rejected before the comparison, so an invalid id never
	 * matches, even one equal to the stored id.
	 */
	public final boolean equalsBySessionDbId(int sessionDbId) {
		if (!Utility.isValidRowId(sessionDbId)) {
			Logger.logInfo("NotificationKey.equalsBySessionDbId(), sessionDbId == -1");
			return false;
		}
			
		return this.sessionDbId == sessionDbId;
	}
	
	public final int getSessionDbId() {
		return sessionDbId;
	}
}
