/*
 * Models one received voice message in a chat and tracks its receive and read state.
 * copyFromNotify fills the item from a first notify, stores the voice descriptor and resets the
 * state to UnReceived. Later chunks arrive through copyVoiceData, which writes the bytes to a file
 * whose path is kept in content and moves the state to Received on the final chunk. canPlay then
 * either asks the session to fetch missing data, or marks the message read, reports that to the
 * session and the history cache, and hides the unread flag. The content string also marks state:
 * empty means UnReceived and "Failed" means ReceivedFailed.
 */
package com.weldarix.osa.prm.controller.message;

import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.activities.controls.ButtonWaveView;
import com.weldarix.osa.prm.cache.ChatCache;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.Content;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.core.notify.MessageNotify;
import com.weldarix.osa.prm.utils.MediaWrap;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;

import java.util.Arrays;

public final class VoiceMsgItem extends VoiceItemBase {
	/**
	 * Only setReceiveState enforces forward-only order; the constructor, copyFromNotify,
	 * copyVoiceData, setContent and markDownloadFailed assign this field directly.
	 */
	private ReceiveState receiveState; // 接收状态
	/**
	 * Flags copied from the notify and passed back unchanged in the read status that canPlay
	 * sends.
	 */
	private int msgFlags;

	/**
	 * Starting as UnReceived makes canPlay request the voice data until a final chunk has arrived.
	 */
	public VoiceMsgItem() {
		this.type = MessageType.receivedVoice;
		this.read = true;
		this.receiveState = ReceiveState.UnReceived;
	}

	public final boolean isReceivedFailed()
	{
		return receiveState == ReceiveState.ReceivedFailed;
	}
	
	public final void markDownloadFailed()
	{
		// The "Failed" marker is the same value setContent maps back to ReceivedFailed, so content
		// and state agree.
		this.content = "Failed";
		Logger.logInfo("ReceivedVoiceItem.setDownloadVoiceFailed, _msgstatus == receivedfailed");
		this.receiveState = ReceiveState.ReceivedFailed;
	}
	
	public final boolean isReceivedOrLater()
	{
		// UnReceived and ReceivedFailed are the only states not counted here; canPlay uses this to
		// decide whether data must be fetched first.
		return receiveState == ReceiveState.Received
			|| receiveState == ReceiveState.ReceivedAndSent 
			|| receiveState == ReceiveState.ReadAndSending
			|| receiveState == ReceiveState.ReadAndSent;
	}
	
	public final boolean isUnReceived()
	{
		return receiveState == ReceiveState.UnReceived;
	}
	
	public final boolean isReadAndSentOrSending()
	{
		return receiveState == ReceiveState.ReadAndSent 
				|| receiveState == ReceiveState.ReadAndSending;
	}
	
	public final ReceiveState getReceiveState()
	{
		return receiveState;
	}

	public final int getMsgFlags() {
		return msgFlags;
	}
	
	public final void setReceiveStateCode(int value)
	{
		// Maps a stored numeric code to its state without the ordering check of setReceiveState;
		// an unknown code is only logged and leaves the state unchanged.
		if(value == ReceiveState.UnReceived.getCode())
				this.receiveState = ReceiveState.UnReceived;
		else if (value == ReceiveState.Received.getCode())
				this.receiveState = ReceiveState.Received;
		else if (value == ReceiveState.ReceivedAndSent.getCode())
				this.receiveState = ReceiveState.ReceivedAndSent;
		else if (value == ReceiveState.ReadAndSending.getCode())
				this.receiveState = ReceiveState.ReadAndSending;
		else if (value == ReceiveState.ReadAndSent.getCode())
				this.receiveState = ReceiveState.ReadAndSent;
	    else if (value == ReceiveState.ReceivedFailed.getCode())
				this.receiveState = ReceiveState.ReceivedFailed;
		else 
			 Logger.logError("Received.TextMsgItem. setReceivedMsgStatus is error!, status="+value);
		
	}
	
	public final void setReceiveState(ReceiveState state)
	{
		Logger.logInfo("ReceivedVoiceItem.setReceivedMsgStatus, _msgstatus+"+state.getCode());	
		// A failure may replace any state, even a later one.
		if(state== ReceiveState.ReceivedFailed)
		{
			this.receiveState = state;
		}
		else if(this.receiveState.getCode() > state.getCode())
		{
			// Moving to a state with a lower code is refused, so the state only advances: if the
			// current code were 3, a request for code 2 is logged and ignored, while code 3 again
			// is accepted.
			Logger.logError("ReceivedVoiceItem.setReceivedMsgStatus, the msgStatus < _msgStatus, the msgStatus="+state.getCode());	
		}
		else
		{
			this.receiveState = state;
		}
	}

	/**
	 * Writes one received chunk of voice data to the chat file. Despite its name,
	 * notify.isVoiceIncomplete() is true for the final chunk, the one sent without a sequence
	 * number. A notify is skipped when the item is already received, or when it is not the final
	 * chunk and its sequence number is not above the stored one.
	 */
	public final void copyVoiceData(MessageNotify notify, String chatPath)
	{
		if(notify == null)
		{
			Logger.logError("ReceivedVoiceMsgItem.CopyByCoreMessageNotify， arg == null");
			return;
		}
		
		if(notify.getContent() == null)
		{
			Logger.logError("ReceivedVoiceMsgItem.CopyByCoreMessageNotify, notify.getContent == null");
			return;
		}
		
		// With no voice descriptor yet there is nothing to compare against, so every chunk is
		// written.
		if(voiceData != null)
		{
			if(this.isReceivedOrLater())
			{
				Logger.logInfo("ReceivedVoiceMsgItem.copyData， Voice message had received， 可能是重复接收， voiceseq="+notify.getVoiceDuration() );
				return ;
			}
		
			else if(notify.isVoiceIncomplete() || (voiceData.getLength() < notify.getVoiceDuration()))
			{
				// A chunk is accepted when it is final or its sequence number exceeds the stored
				// one: with 3 stored, an incoming 4 is written, while 3 again falls through to the
				// skip below.
				Logger.logInfo("ReceivedVoiceMsgItem.copyData， voiceseq="+notify.getVoiceDuration() );
			}
			else //只判断，voice是不完整时的情况，对于最后接收的一条语音消息，忽略处理，需要保存到本地
			{
				Logger.logInfo("ReceivedVoiceMsgItem.copyData， voiceseq重复，voiceseq="+notify.getVoiceDuration() );
				return ;
			}
		}
		
		if(StringUtils.isEmpty(this.content) )
		{
			// The first written chunk picks a new record file name under chatPath, and the
			// returned path becomes content; later chunks go to that same path.
			Logger.logInfo("ReceivedVoiceMsgItem.CopyByCoreMessageNotify: _msg == null, and to writeVoicefile");
			String recordFileName = MediaWrap.getRecordFileName(chatPath);
			this.content = FileManager.writeVoiceFile(chatPath, (byte[])notify.getContent(), recordFileName);
		}
		else
		{
			Logger.logInfo("ReceivedVoiceMsgItem.CopyByCoreMessageNotify: _msg != null, the msg path is="+this.content);
			FileManager.writeVoiceFile(chatPath,(byte[])notify.getContent(), this.content);
		}
		
		
		if(this.voiceData != null)
		{
			// Storing the incoming sequence number is what lets the next call reject a repeat of
			// this chunk.
			this.voiceData.setLength(notify.getVoiceDuration());	
			Logger.logInfo("ReceivedVoiceItem.copyData, _voiceData.voiceSeq="+this.voiceData.getLength() );
		}
		
		// The state moves to Received only with the final chunk. Otherwise it is left unchanged
		// here.
		if(notify.isVoiceIncomplete())
		{
			 Logger.logInfo("ReceivedVoiceItem.copyData, _msgStatus == received");	
			this.receiveState = ReceiveState.Received;
		}
	}	

	/**
	 * Initializes the item from the first notify of a voice message: writes any bytes it carries
	 * the same way copyVoiceData does, then copies id, flags, size and descriptor, takes the
	 * current time and keeps nickName in extraInfo.
	 */
	public final  void copyFromNotify(MessageNotify coreMessageNotify, String voicePath, String nickName)
	{
		if(coreMessageNotify == null)
		{
			Logger.logInfoTagged("ReceivedTextMsgItem.CopyByCoreMessageNotify","arg == null");
			return;
		}
		
		if(coreMessageNotify.getContent() != null)
		{
			if(StringUtils.isEmpty(this.content) ) // 根据路径，生成语音文件
			{
				String recordFileName = MediaWrap.getRecordFileName(voicePath);
				this.content = FileManager.writeVoiceFile(voicePath, (byte[])coreMessageNotify.getContent(), recordFileName);
			}
			else
			{
				FileManager.writeVoiceFile(voicePath,(byte[])coreMessageNotify.getContent(), this.content);
			}
		}
		
		this.msgId = coreMessageNotify.getMsgId();
		this.time = TimeUtils.currentTime();
		msgFlags = coreMessageNotify.getMsgFlags();
		msgCategory = com.weldarix.osa.prm.core.model.MessageType.Voice;
		// duration comes from getVoiceSize, while copyVoiceData treats getVoiceDuration as the
		// chunk sequence number.
		duration = coreMessageNotify.getVoiceSize();
		this.extraInfo = nickName;
    	voiceData = coreMessageNotify.getVoiceData();
    	
		// The state is reset to UnReceived even when content was just written, so playback still
		// waits for a final chunk through copyVoiceData.
		receiveState = ReceiveState.UnReceived;
		Logger.logInfo("ReceivedVoiceItem.copyVoiceNotify, _msgstatus == UnReceived");
	}
	
	public final void setMsgFlags(int msgFlags) {
		this.msgFlags = msgFlags;
	}
	

	/**
	 * Returns true only when the file at content exists and the state is Received or later; the
	 * missing-file case is checked first, so no fetch is requested for it.
	 */
	@Override
	public final boolean canPlay(SessionBase sess, ButtonWaveView btn) {
		boolean result = true;
		// 该消息的内容已经删除，或者在本地不存在，则不播放
       if(!FileManager.fileExists(content)) //文件不存在
       {
    	   result = false;
    	   Logger.logInfo("ReceivedVoiceItem.playReceivedVoice. _msg file not exists");
       	}
        
        // 未接收，则需要在线接收语音内容
        else if(!isReceivedOrLater())
        {
        	// The descriptor bytes from getAudioData are the key the session fetches by; they may
        	// be null when no descriptor was stored.
        	sess.requestVoiceData(getAudioData());
        	result = false;
			Logger.logInfo("ReceivedVoiceItem.playReceivedVoice. voice data  Undownloaded");
        }
        // 已经播放
        else if(receiveState == ReceiveState.ReadAndSent)
            ;
        else
        {
        	// 未读过时才减少未读计数
                if(!this.isReadAndSentOrSending())
                    sess.decrementPending();
                
                // 发送读状态消息
                sess.sendMessageStatus(sess.getCuid(), sess.getMobileNumber(), this.getMsgId(), msgFlags, MessageStatus.Read, ReceiveState.ReadAndSending);

                // The decrement above is skipped for ReadAndSending, so only the first play of a
                // Received or ReceivedAndSent item lowers the pending count, though the read
                // status is resent on each play until the state reaches ReadAndSent.
                SessionBase.removeMessageById(this.getMsgId());
                if(receiveState != ReceiveState.ReadAndSent)
                {
    			    Logger.logInfo("ReceivedVoiceItem.setReadAndSending, _msgstatus == ReadAndSending");
                    receiveState = ReceiveState.ReadAndSending;
                }
                
                // Runs after the state change, so the cache records ReadAndSending rather than the
                // earlier received state.
                ChatCache.getInstance().getMsgHistory().updateMsgStatus(sess.getSessionIdString(), this.getMsgId(), receiveState);
                
               // The unread flag sits in the button's grandparent; it is hidden only when that
               // ancestor is a RelativeLayout holding a view with id chat_unread_flag.
               ViewParent pobj = btn.getParent();
               if(pobj != null)
               {
            	   pobj = pobj.getParent();
            	   if(pobj != null) 
            	   {
            		   if(pobj instanceof RelativeLayout)
            		   {
            			   RelativeLayout rl = (RelativeLayout)pobj;
            			   ImageView view = (ImageView)rl.findViewById(R.id.chat_unread_flag);
            			   if(view != null)
            				   view.setVisibility(View.GONE);
            		   }
            	   }
               }
        }
		
		return result;
	}

	/**
	 * Compares the stored descriptor bytes with voiceId by content; a missing descriptor or a null
	 * voiceId gives false.
	 */
	public final boolean matchesVoiceId(byte[] voiceId) {
		boolean result = false;
		if (this.voiceData == null) {
			Logger.logError("ReceivedVoiceItem.equals, _voiceData == null");
			return false;
		}
		if (voiceId == null) {
			Logger.logError("ReceivedVoiceItem.equals, voiceId == null");
			return false;
		}
		if (Arrays.equals(this.voiceData.getData(), voiceId))
			result = true;
		return result;
	}

	@Override
	public final byte[] getAudioData() {
		// These raw bytes are what canPlay sends as the fetch request and what matchesVoiceId
		// compares against.
		if (this.voiceData == null) {
			Logger.logInfo("ReceivedVoiceItem.getVoiceId, _voiceData == null");
			return null;
		} else
			return this.voiceData.getData();
	}
	
	public final Content getVoiceData() {
		return voiceData;
	}

	/**
	 * Unlike setReceiveState, this overrides the state without the ordering check: an empty path
	 * means UnReceived, "Failed" means ReceivedFailed, and any other path leaves the state as it
	 * is.
	 */
	@Override
	public final void setContent(String content) {
        this.content = content;
		if(StringUtils.isEmpty(this.content))
		{
			Logger.logInfo("ReceivedVoiceItem.setMsgContent, status= UnReceived");
			receiveState = ReceiveState.UnReceived;
		}
		else if(this.content.equals("Failed"))
		{
			Logger.logInfo("ReceivedVoiceItem.setMsgContent, status= ReceivedFailed") ;
			receiveState = ReceiveState.ReceivedFailed;
		}
	}		
}
