/*
 * Decodes an incoming chat message notification from a transaction's request packet into text, or
 * into voice fields held in a Content object. The constructor works in a fixed order: sender
 * resource id, message id, flags and index, content type, delivery status, then the body. The type
 * and body steps must stay in that order, because the body branch picks its decoding from the
 * content type chosen before it. The getters and predicates only read fields the constructor set.
 * toString builds a multi-line summary from the same fields.
 */
package com.weldarix.osa.prm.core.notify;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.Content;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.ByteUtils;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;
import com.weldarix.osa.prm.utils.Utility;

/**
 * 消息结构.
 */
public final class MessageNotify extends NotifyBase {
	private int msgId;
	private int msgFlags;
	private int msgIndex;
	private MessageStatus msgStatus;
	private MessageType contentType;
	private Object content;
	private Content voiceData;
	
	public MessageNotify(Transaction trans) {
		super(Command.MessageNotify, trans);
        
        this.active = true;
        
        // Request 的 TLV Element
        RequestPacket req = trans.getRequest();
        // The sender resource id is parsed when attribute 1 is absent or nonzero; an action code
        // of 0 skips it, leaving cuid and mobileNo at their defaults.
        boolean needRid = false;

        Attribute attr = req.getAttribute((byte) 1);
        if (attr != null) {
        	int actionCode = attr.getInteger().intValue();
        	if (actionCode != 0)
        		needRid = true;
        }
        else
        	needRid = true;
        // Unlike its sibling notifications, this class takes the version from the packet's tid
        // rather than from attribute 4.
        version = req.getTid();

        
        if (needRid) {
	        attr = req.getAttribute((byte) 3);
	        if (attr != null)
	        	parseRid(attr);
        }
        
 
        msgId = req.getIntAttribute((byte) 16);
        msgFlags = req.getIntAttribute((byte) 17);
        
        msgIndex = req.getIntAttribute((byte) 18);
        
        // The flag bits are tested from highest to lowest, so the first match wins; keytype 0x14
        // has both 0x10 and 0x04 set and yields Voice. With no bit set, or no attribute 22, the
        // type is Text.
        attr = req.getAttribute((byte) 22);
        if (attr != null) {
        	int keytype = attr.getInteger();
		    if((keytype & 0x10) != 0){
	        	contentType = MessageType.Voice;
			}    
		    else if((keytype & 0x08) != 0){
	        	contentType = MessageType.Location;
			} 
		    else if((keytype & 0x04) != 0){
	        	contentType = MessageType.Image;
			} 
		    else if((keytype & 0x02) != 0){
	        	contentType = MessageType.RichText;
		    } 
		    else
		    	contentType = MessageType.Text;
        } 
        else{
        	contentType = MessageType.Text;
        }
        
        // With no attribute 32 the status is Received. Any decoded code other than SendSms or
        // Received is logged and replaced with SendSms.
        attr = req.getAttribute((byte) 32);
        if (attr == null)
        	msgStatus = MessageStatus.Received;
        else {
        	msgStatus = MessageStatus.fromCode(attr.getInteger());
        	if (msgStatus != MessageStatus.SendSms && msgStatus != MessageStatus.Received) {
        		Logger.logError("CoreMessageNotify.CoreMessageNotify: msgStatus 收到的不是5和10");
        		msgStatus = MessageStatus.SendSms;
        	}
        }

        // Text is the UTF-8 decoding of the first child's value. Any exception while decoding is
        // logged, and content then stays null.
        if(contentType == MessageType.Text){
	        try {
		     	content = ByteUtils.toUtf8String(req.getFirstChild().getValue());
	 	        Logger.logInfo("CoreMessageNotify.CoreMessageNotify, 消息Id=" + msgId);
	 	        Logger.logInfo("CoreMessageNotify.CoreMessageNotify, 收到消息：" + content);	       	        
			} catch (Exception e) {				
				Logger.logException("CoreMessageNotify.CoreMessageNotify:"+ e.getMessage());	
				e.printStackTrace();
			}
	    }
	    else if(contentType == MessageType.Voice){
	    	// voiceData is created for every voice message, even one without a child packet.
	    	// Attributes 16, 17, 18 and 20 of the child fill its data, length, name and flags.
	    	// Attribute 19's raw bytes go into content instead.
	    	voiceData = new Content();
	    	Packet voice = (Packet)req.getFirstChild();
	    	if(voice!=null){
	    		attr = voice.getAttribute((byte) 16);
	    		if(attr!=null){
	    			voiceData.setData(attr.getValue()); 
	    		}
	    		attr = voice.getAttribute((byte) 17);
	    		if(attr!=null){
	    			voiceData.setLength(attr.getInteger()); 
	    		}
	    		attr = voice.getAttribute((byte) 18);
	    		if(attr!=null){
	    			voiceData.setName(attr.getString()); 
	    		}
	    		attr = voice.getAttribute((byte) 19);
	    		if(attr!=null){
	    			content = attr.getValue();
	    			Logger.logInfo("CoreMessageNotify.CoreMessageNotify, 收到语音消息");
	    		}
	    		attr = voice.getAttribute((byte) 20);
	    		if(attr!=null){
	    			voiceData.setFlags(attr.getInteger()); 
	    		}
	    	}
	    }
    }

	/**
	 * True only for Text content when both the message id and the flags are zero.
	 */
	public final boolean isPlainText() {
		return contentType == MessageType.Text 
				&& msgId == 0
				&& msgFlags == 0;
	}

	/**
	 * Returns -1 when there is no voiceData, which is the case for every non-voice message.
	 */
	public final int getVoiceDuration(){
	    return voiceData != null?voiceData.getLength():-1;
	}
	
	public final byte[] getVoiceBytes(){
	    return voiceData != null?voiceData.getData():null;
	}
	
	public final short getCuid() {
		return cuid;	
	}
	
	public final int getMsgId() {
		if(msgId == 0){
			Logger.logInfo("CoreMessageNotify.getMsgId  _msgId == 0");
		}		
		return msgId;
	}
	
	public final int getMsgFlags() {
		return msgFlags;
	}
	
	/**
	 * Returns the value stored from voice attribute 20 as flags, or 0 when there is no voiceData.
	 */
	public final int getVoiceSize(){
		return voiceData != null?voiceData.getFlags():0;
	}
	
	public final Content getVoiceData(){
		return voiceData;
	}
	
	public final String getMobileNo() {
		return mobileNo;
	}	
	
	/**
	 * @return the contentType
	 */
	public final MessageType getContentType() {
		return contentType;
	}

	/**
	 * @return the content
	 */
	public final Object getContent() {
		return content;
	}
	
	public final boolean isText(){		
		return contentType == MessageType.Text;
	}
	
	public final boolean isVoice(){		
		return contentType == MessageType.Voice;
	}	

	/**
	 * True when attribute 19 bytes arrived but the stored voice length equals -1.
	 */
	public final boolean isVoiceIncomplete(){
		return content!=null && voiceData!=null && voiceData.getLength()==-1;
	}
	
	public final boolean hasVoiceData(){
		return contentType == MessageType.Voice && content!=null;
	}
					
	@Override
	public final String toString() {
		// The cuid and mobileNo lines appear only when they are valid or non-blank. For voice
		// messages, the final line shows whether attribute 19 bytes were received.
		StringBuffer buffer = new StringBuffer();
		if(Utility.isValidCuid(cuid)){
			buffer.append("cuid="+cuid);
			buffer.append("\r\n");
		}
		if(Utility.isNotBlank(mobileNo)){
			buffer.append("mobileNo="+mobileNo);
			buffer.append("\r\n");
		}
		buffer.append("msgId="+msgId);
		buffer.append("\r\n");
		if(isText()){
			buffer.append("textMsg, msgContent="+content);
			buffer.append("\r\n");
		}else if(isVoice()){
			buffer.append("voiceMsg,");
			buffer.append("\r\n");	
			if(hasVoiceData ()){
				buffer.append("voice data received notify");
			}else{
				buffer.append("voice notify!");
			}
		}
		return buffer.toString();
	}	
}
