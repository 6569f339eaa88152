/*
 * Parses a message-list reply. It reads the count from attribute 18 and turns each child Packet
 * into a RawPacket, with attribute 16 as its code and attribute 17 as its body. getItems returns
 * the resulting list.
 */
package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.RawPacket;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.kmpp.model.TlvElement;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

import java.util.ArrayList;

/**
 * 消息列表请求封装.
 */
public final class MessageListRequest extends BaseRequest {
	private int count;
	private ArrayList items = null;
	
	/**
	 * @param reqType
	 */
	public MessageListRequest(TransactionPacket req, Command reqType) {
		super(req, reqType);
	    if (req != null) {
	    	// The count is read from the packet and is not checked against the number of items
	    	// parsed.
	    	count = req.getIntAttribute((byte) 18);
	        for (TlvElement chld : (ArrayList<TlvElement>) req.getChildren()) {
	            if (chld instanceof Packet) {
	        		Packet pkt = (Packet)chld;
	        		// The list is created on the first Packet child and sized to the total number
	        		// of children; with no Packet child, items stays null.
	        		if (items == null) {
	        			items = new ArrayList(req.getChildren().size());
	        		}
	        		RawPacket raw = new RawPacket();
	        		raw.code = pkt.getIntAttribute((byte) 16);
	        		raw.body = pkt.getBytesAttribute((byte) 17);
	        		items.add(raw);
	            }
	        }
	    }
	}

	public final int getCount() {
		return count;
	}

	public final ArrayList getItems() {
		return items;
	}
}
