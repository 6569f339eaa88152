/*
 * Parses a message status notification from a transaction's request packet. It reads the version,
 * the sender's resource id, the message id, the sequence and the status. Callers use getStatus or
 * isRead to tell whether the peer has read the message. toString gives a one-line summary keyed by
 * cuid or by mobile number.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;

/**
 * 消息状态通知结构.
 */
public final class MessageStatusNotify extends NotifyBase {
	private int msgId;
	private MessageStatus status;
	private int msgSeq;

	public MessageStatusNotify(Transaction trans) {
		super(Command.MessageStatusNotify, trans);
        active = true;	
        // Request 的 TLV Element
        RequestPacket req = trans.getRequest();
        Attribute attr;
        // Attributes 4, 3, 16 and 18 are each optional; a missing one leaves the matching field at
        // its default.
        attr = req.getAttribute((byte) 4);
        if (attr != null)
        	version = attr.getInteger();
        attr = req.getAttribute((byte) 3);
        if (attr != null)
        	parseRid(attr);
        attr = req.getAttribute((byte) 16);
        if (attr != null) {
        	msgId = attr.getInteger();
        }
        attr = req.getAttribute((byte) 18);
        if (attr != null) {
        	msgSeq = attr.getInteger();
        }
        attr = req.getAttribute((byte) 32);
        if (attr != null) {
        	// Any code at or above Read's code is clamped to Read, and lower codes are mapped
        	// through fromCode.
        	if (attr.getInteger() >= MessageStatus.Read.getCode())
        		status = MessageStatus.Read;
        	else
        		status = MessageStatus.fromCode(attr.getInteger());
        }
	}

	/**
	 * @return the status
	 */
	public final MessageStatus getStatus() {
		return status;
	}

	public final boolean isRead() {
		return status == MessageStatus.Read;
	}	
	
	public final int getMsgId() {
		return msgId;
	}	
	
	public final String getMobileNo() {
		return mobileNo;
	}
	
	public final short getCuid() {
		return cuid;	
	}
	
	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		// The cuid is shown when it is nonzero; otherwise mobileNo is shown, which prints null
		// when no Jid address was parsed.
		if(cuid!=0) {
			buffer.append("cuid =");
			buffer.append(cuid);
		}
		else {
			buffer.append("mobileNo=");
			buffer.append(mobileNo);			
		}
		buffer.append(";");				
		buffer.append("msgId=");
		buffer.append(msgId);
		buffer.append(";");
		buffer.append("status=");
		// The status attribute is optional; without it the status stays null.
		if (status != null)
			buffer.append(status.getCode());
		return buffer.toString();
	}
}
