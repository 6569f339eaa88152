/*
 * Builds a contact-sync notification from a packet. It reads the total count from attribute 16 and
 * converts every child Packet into a ContactInfoArgs. The results go into a PagedListArgs for
 * getContactList to return.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.message.ContactInfoArgs;
import com.weldarix.osa.prm.core.message.PagedListArgs;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.kmpp.model.TlvElement;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

import java.util.ArrayList;

/**
 * 同步通讯录通知封装.
 */
public final class SyncContactNotify extends BaseMessage {
	private PagedListArgs contactList = null;
	
	/**
	 * @param req
	 */
	public SyncContactNotify(TransactionPacket req) {
		super(req, Command.SyncContact);
        active = true;       
           
       int totalCnt;
       Attribute attr;
       // Attribute 16 holds the server-side total, which may differ from the number of children in
       // this packet.
       attr = req.getAttribute((byte) 16);
       totalCnt = attr.getInteger().intValue();
       
       ArrayList contacts = null;
       // Only children that are Packet instances are converted, and null conversions are dropped.
       // Without children the list passed on is null, not empty.
       ArrayList children = req.getChildren();
       if (children != null) {
    	   contacts = new ArrayList(children.size());
    	   for (TlvElement chld : (ArrayList<TlvElement>) children) {
    		   if (chld instanceof Packet) {
    			   ContactInfoArgs item = ContactInfoArgs.fromKmppNode((Packet)chld);
    			   if (item != null) {
    				   contacts.add(item);
    			   }
    		   }
    	   }
       }
       
       // The second argument is fixed at 0, and the total comes from the packet rather than from
       // the list size.
       contactList = new PagedListArgs(totalCnt, 0, contacts);
	}
	
	public final PagedListArgs getContactList() {
		return contactList;
	}
}
