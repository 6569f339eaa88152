/*
 * Holds the protocol transaction behind a notification so that a reply can be sent later. Both
 * methods reply only when the request's tid is negative. sendDefaultResponse delegates to the
 * transaction. sendStatusResponse builds its own response that carries a message status code.
 * Exceptions from sending are logged and not rethrown.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;

/**
 * 通知对应的协议栈事务封装.
 */
public final class StackObject {
	private Transaction transaction;
	
	public StackObject(Transaction trans) {
		transaction = trans;
		// A null transaction is logged but still stored; both send methods read from it.
		if(transaction == null) {
			Logger.logError("CoreStackObject.CoreStackObject, _trans == null");
		}
	}

	public final void sendDefaultResponse() {
		RequestPacket req = transaction.getRequest();
        // 仅在 Tid 为负数时发送默认响应.
    	Integer tid = req.getTid();
    	// A null or non-negative tid sends nothing, and the call returns silently.
    	if (tid != null && tid < 0) {
            try {
            	transaction.sendDefaultResponse();
            } catch (Exception e) {
                Logger.logExceptionTagged("CoreDispatchManager.handleMessage", e.getStackTrace().toString());
            }
    	}
	}
	

		
    /**
     * 给后台回一个带消息状态的响应.
     * 
     * @param messageStatus 要回复的消息状态
     */   
    public final void sendStatusResponse(MessageStatus messageStatus) {
    	RequestPacket req = transaction.getRequest();
    	Integer tid = req.getTid();
        // 仅在 Tid 为负数时回复.
    	if (tid != null && tid < 0) {
	    	try
	        {
	            // The response is built from the request and carries the status code in attribute
	            // 32, the same tag MessageNotify reads its status from. Any exception in this
	            // block, including one from a null status, is logged.
	            ResponsePacket rsp = new ResponsePacket(req);
	            Attribute attr = new Attribute();
	            attr.setIntValue((byte) 32, messageStatus.getCode());
	            rsp.setAttribute(attr);
	
	            transaction.respond(rsp);
	            
				Logger.logInfo("coreStackTrans.sendMsgNotifyResponse(), status=" + messageStatus.getCode());
	        }catch (Exception ex){
	        	Logger.logException("CoreDispatchManager.sendMsgNotifyResponse():"+ ex.getMessage());	            
	        }
    	}
    }    
}
