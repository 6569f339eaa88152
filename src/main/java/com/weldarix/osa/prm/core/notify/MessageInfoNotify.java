/*
 * Parses a peer input-state notification from a transaction's request packet. The constructor
 * reads the version, the sender's resource id and the input state in turn. The mobile number and
 * cuid come from parseRid in NotifyBase, and the input state from attribute 32.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.model.ChatState;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;

/**
 * 对方正在输入状态通知.
 */
public final class MessageInfoNotify extends NotifyBase {
	private ChatState inputState;

	/**
	 * @param trans
	 */
	public MessageInfoNotify(Transaction trans) {
		super(Command.MessageInfoNotify, trans);
        active = true;		

        // Request 的 TLV Element
        TransactionPacket req = trans.getRequest();
        Attribute attr;
        // The version is read from attribute 4 and keeps its inherited value when that attribute
        // is absent.
        attr = req.getAttribute((byte) 4);
        if (attr != null)
        	version = attr.getInteger();
        attr = req.getAttribute((byte) 3);
        if (attr != null)
        	parseRid(attr);
        // Attribute value 1 maps to Typing and any other value maps to Speaking; with no attribute
        // 32 the input state stays null.
        attr = req.getAttribute((byte) 32);
        if (attr != null){
        	if(attr.getInteger()==1){
        		inputState = ChatState.Typing;
        	}else{
        		inputState = ChatState.Speaking;
        	}
        }
	}
	
	public final String getMobileNo() {
		return mobileNo;
	}
	
	public final short getCuid() {
		return cuid;	
	}
	
	/**
	 * @return the input state
	 */
	public final ChatState getInputState() {
		return inputState;
	}		
}
