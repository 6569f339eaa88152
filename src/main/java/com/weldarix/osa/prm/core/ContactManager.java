/*
 * Builds KMPP request packets for paged contact-list sync and for portrait fetches and sends them
 * through the transport. Each request carries a SendTask whose id (0 for sync, 1 for portrait) and
 * payload (the caller's args) come back to handle when the transport finishes. handle turns the
 * outcome into a SyncContactRequest or PortraitRequest and posts it to the handler; both use
 * message 2, so the receiver tells them apart by object type. The returned tid is a fresh sequence
 * number, which sync and portrait requests also place in attribute 4.
 */
package com.weldarix.osa.prm.core;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.message.ContactInfoArgs;
import com.weldarix.osa.prm.core.message.PagedListArgs;
import com.weldarix.osa.prm.core.message.TimeoutArgs;
import com.weldarix.osa.prm.core.model.ClientInfo;
import com.weldarix.osa.prm.core.model.SendTask;
import com.weldarix.osa.prm.core.request.PortraitRequest;
import com.weldarix.osa.prm.core.request.SyncContactRequest;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.ErrorCondition;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResourceId;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.model.TlvElement;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;
import com.weldarix.osa.prm.stack.KmppStack;

import java.util.ArrayList;
import java.util.Iterator;

final class ContactManager extends BaseTaskHandler {

	public ContactManager(Handler handler,
			KmppStack transport) {
		super(handler, transport);
	}

	/**
	 * Sets the request state only for a positive tid; the send-failure path passes 0 and the
	 * success path in handle passes 0, so only transport failures carry a tid.
	 */
	private void sendResult(Object payload, int totalSize, int errorCode,
			ResponsePacket response, ArrayList items, int tid) {
		final Message msg = new Message();
		final SyncContactRequest request = new SyncContactRequest(response);
		request.setErrorCode(errorCode);
		request.setExtra(payload);
		request.setContactCount(totalSize);
		if(tid > 0){
			request.setState(tid);
		}
		request.setContacts(items);
		msg.obj = request;
		msg.what = 2;
		handler.sendMessage(msg);
	}

	/**
	 * Attribute 4 holds the tid, 16 the page and 17 the page size; each ContactInfoArgs adds its
	 * node as a child, and null nodes are skipped.
	 */
	public final int syncContactList(PagedListArgs args){
		int tid = SequenceGenerator.next();		
		try{
			RequestPacket request = new RequestPacket((byte)5);
			Attribute tidAttr = new Attribute();
			tidAttr.setIntValue((byte)4, tid);
			request.setAttribute(tidAttr);
			Attribute nAttr = new Attribute();
			nAttr.setIntValue((byte)16,args.getPage());
			request.setAttribute(nAttr);
			Attribute cAttr = new Attribute();
			cAttr.setIntValue((byte)17,args.getSize());
			request.setAttribute(cAttr);
			if(args.getItems()!=null){
				ArrayList listArgs = args.getItems();
				Iterator itr = listArgs.iterator();
				while(itr.hasNext()){
					ContactInfoArgs argItem = (ContactInfoArgs)itr.next();
					//获取包格式
					Packet node = argItem.toKmppNode();
					if(node != null){
						request.addChild(node);
					}
				}
			}
			// The SendTask is created before the transaction because createOutgoing needs it, and
			// it receives the transaction before send so handle can read the response and tid from
			// it.
			SendTask unit = new SendTask(this,0);
			unit.setPayload(args);
			Transaction ts = transport.createOutgoing(request, unit);
			unit.setContent(ts);
			ts.send();
		}catch(Exception e){
			Logger.logErrorTagged("SyncContactList error", e.getStackTrace().toString());
			// A failure while building or sending is reported at once with error -1, no contacts
			// and count 0.
			this.sendResult(args,0,-1,null,null,0);
		}
		return tid;		
	}
		
	/**
	 * Attribute 1 is set to 2, 2 holds the contact address, 16 the count, 4 the tid and 17 the
	 * timeout.
	 */
	public final int getPortrait(TimeoutArgs args){
		int tid = SequenceGenerator.next();		
		try{
			RequestPacket request = new RequestPacket((byte)5);
			Attribute typeAttr = new Attribute();
			typeAttr.setIntValue((byte)1, 2);
			request.setAttribute(typeAttr);
			Attribute aAttr = new Attribute();
			// Integer.valueOf throws on a non-numeric cuid, which ends in the error message below.
			aAttr.setAddressValue((byte)2, new ResourceId(Integer.valueOf(args.getCuid())));
			request.setAttribute(aAttr);
			Attribute cAttr = new Attribute();
			cAttr.setIntValue((byte)16,args.getCount());
			request.setAttribute(cAttr);	
			Attribute tidAttr = new Attribute();
			tidAttr.setIntValue((byte)4,tid);
			request.setAttribute(tidAttr);	
			Attribute tlAttr = new Attribute();
			tlAttr.setIntValue((byte)17,args.getTimeout());
			request.setAttribute(tlAttr);
			
			SendTask unit = new SendTask(this,1);
			unit.setPayload(args);
			Transaction ts = transport.createOutgoing(request, unit);
			unit.setContent(ts);
			ts.send();

		}catch(Exception e){
			Logger.logErrorTagged("getPortrait error", e.getStackTrace().toString());
			final PortraitRequest req = new PortraitRequest(null);
			req.setExtra(args);
			req.setErrorCode(-1);
			Message newMsg = new Message();
			newMsg.obj = req;
			newMsg.what = 2;
			handler.sendMessage(newMsg);
		}
		return tid;		
	}

	@Override
	public final void handle(Object obj) {
		// A negative task state means the transaction failed; that state value is passed on as the
		// error code.
		SendTask args = (SendTask)obj;
		switch(args.getId()){
			case 0:{
				if (args.getState() < 0) {
					ResponsePacket packet = null;
					sendResult(args.getPayload(), 0, args.getState(),
							packet, null, args.getContent().getTid().intValue());
					break;
				}
				ResponsePacket packet = args.getContent().getResponse();
				// Attribute 16 of the response carries the total contact count, separate from how
				// many children this page holds.
				int totalSize = packet.getIntAttribute((byte)16);
				ErrorCondition error = packet.getStatus();
				// Status stays 0 for no error or for an error whose type is not 6; type 6 maps
				// condition 17 to 1, condition 16 to 2 and any other condition to 3, and the
				// children are parsed in every case.
				int status = 0;
				if(error!=null){
					if((error.getType() == 6)){
						if(error.getCondition() == 17){
							status = 1;
						}else if(error.getCondition() == 16){
							status = 2;
						}else{
							status = 3;
						}
					}
				}
				ArrayList listItems = new ArrayList(packet.getChildren().size());
				Iterator itr = packet.getChildren().iterator();
				while(itr.hasNext()){
					TlvElement nodeItem = (TlvElement)itr.next();
					// Zero-length children are skipped; missing name or id attributes default to
					// "" and 0.
					if(nodeItem.getLength() == 0){
						continue;
					}
					Packet ci = (Packet)nodeItem;
					Attribute cuidAttr = ci.getAttribute((byte)17);
					Attribute cnfAttr = ci.getAttribute((byte)18);
					String cnf = "";
					if(cnfAttr!=null){
						cnf = cnfAttr.getString();
					}
					int cuid  = 0; 
					if(cuidAttr!=null){
						cuid = cuidAttr.getInteger().intValue();
					}
					ClientInfo item = new ClientInfo(cnf,cuid);
					listItems.add(item);
				}
				sendResult(args.getPayload(),totalSize,status, packet,listItems,0);
				break;
			}
			case 1:{
				// A transport failure is reported as error -1 whatever the negative state was,
				// unlike sync, which passes the state itself.
				if(args.getState() < 0){
					ResponsePacket rep = args.getContent().getResponse();
					final PortraitRequest req = new PortraitRequest(rep);
					req.setExtra(args.getPayload());
					req.setErrorCode(-1);
					Message newMsg = new Message();
					newMsg.obj = req;
					newMsg.what = 2;
					handler.sendMessage(newMsg);
				}else{
					ResponsePacket rep = args.getContent().getResponse();
					// Success requires no status element; attribute 16 is the portrait id and 32
					// its bytes, and any status is reported as error -1.
					if(rep.getStatus()==null){
						final PortraitRequest req = new PortraitRequest(rep);
						req.setPortraitId(rep.getIntAttribute((byte)16));
						req.setPortraitData(rep.getBytesAttribute((byte)32));
						req.setExtra(args.getPayload());
						req.setErrorCode(0);
						Message newMsg = new Message();
						newMsg.obj = req;
						newMsg.what = 2;
						handler.sendMessage(newMsg);
						
					}else{
						ResponsePacket failRep = args.getContent().getResponse();
						final PortraitRequest req = new PortraitRequest(failRep);
						req.setExtra(args.getPayload());
						req.setErrorCode(-1);
						Message newMsg = new Message();
						newMsg.obj = req;
						newMsg.what = 2;
						handler.sendMessage(newMsg);
					}
				}
				break;
			}
			default:
				break;
		}
	}
}
