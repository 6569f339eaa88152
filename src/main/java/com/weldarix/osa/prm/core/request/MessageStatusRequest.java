/*
 * Reply to a message-status operation that turns an integer status code into a MessageStatus and
 * exposes it with the inherited error code. toString lists the fields by reflection.
 */
package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.ToStringStyle;

/**
 * 消息状态响应.
 */
public final class MessageStatusRequest extends SimpleRequest {
	private MessageStatus status;
	
	/**
	 * @param req
	 * @param type
	 */
	public MessageStatusRequest(ResponsePacket req, Command type) {
		super(req, type);
	}
	
	/**
	 * 根据状态码设置消息状态.
	 *
	 */
	public final void setMessageStatus(int statusCode) {
		// Codes are compared against the five known statuses one by one. An unknown code is logged
		// and leaves status at its previous value, which is null if none was set.
		if (statusCode == MessageStatus.SendCompleted.getCode())
			status = MessageStatus.SendCompleted;
		else if (statusCode == MessageStatus.Received.getCode())
			status = MessageStatus.Received;
		else if (statusCode == MessageStatus.Read.getCode())
			status = MessageStatus.Read;
		else if (statusCode == MessageStatus.NotSend.getCode())
			status = MessageStatus.NotSend;
		else if (statusCode == MessageStatus.SendSms.getCode())
			status = MessageStatus.SendSms;
		else
			Logger.logError("CoreMessageArgsRsp.setMessageStatus: no matching the type!");
	}
	
	@Override
	public final int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * @return the status
	 */
	public final MessageStatus getStatus() {
		return status;
	}
	
	@Override
	public final String toString() {
		// Uses the reflection helper in its default style, so every field of the object appears in
		// the output.
		return ExceptionUtils.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
		
	}
}
