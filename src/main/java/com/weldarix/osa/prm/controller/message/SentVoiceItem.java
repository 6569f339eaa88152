package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.CoreUtil;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.Content;
import com.weldarix.osa.prm.core.model.MessageStatus;

public final class SentVoiceItem extends VoiceItemBase {
	private String logTag;
	private MessageStatus status;

	/**
	 * Maps a stored status code to its MessageStatus; an unknown code is logged and leaves the
	 * current status unchanged.
	 */
	public final void setStatusCode(int code) {
		if (code == MessageStatus.NotSend.getCode())
			status = MessageStatus.NotSend;
		else if (code == MessageStatus.SendCompleted.getCode())
			status = MessageStatus.SendCompleted;
		else if (code == MessageStatus.Received.getCode())
			status = MessageStatus.Received;
		else if (code == MessageStatus.Read.getCode())
			status = MessageStatus.Read;
		else if (code == MessageStatus.SendSms.getCode())
			status = MessageStatus.SendSms;
		else
			Logger.logError("SentTextMsgItem.setMsgStatus: 设置的Int类型没有匹配到具体的消息状态");
	}

	/**
	 * Status may only move forward: a value whose code is lower than the current one is logged and
	 * ignored, so a late NotSend cannot undo SendCompleted.
	 */
	public final void setStatus(MessageStatus value) {
		if (status.getCode() > value.getCode())
			Logger.logErrorTagged(logTag + ".SetMsgItemState", "设置的状态比原来的状态小");
		else
			status = value;
	}

	public final void setKey(byte[] key) {
		if (voiceData == null)
			voiceData = new Content();
		voiceData.setData(key);
	}

	@Override
	public final byte[] getAudioData() {
		// Lazily creates the content with 16 random bytes when none is set yet, so this never
		// returns data from a null content.
		if (voiceData == null) {
			voiceData = new Content();
			byte key[] = CoreUtil.randomBytes(16);
			voiceData.setData(key);
		}
		return voiceData.getData();
	}

	public final Content getVoiceData() {
		return voiceData;
	}

	@Override
	public final boolean isOutgoing() {
		// Only an item that has not been sent yet counts as outgoing here, unlike the type-based
		// rule in MsgItemBase.
		return status == MessageStatus.NotSend;
	}

	@Override
	public final MessageStatus getSendState() {
		return status;
	}

	/**
	 * New items start unread and NotSend, the lowest status that setStatus lets them advance from.
	 */
	public SentVoiceItem() {
		logTag = "SentVoiceItem";
		type = MessageType.sentVoice;
		read = false;
		status = MessageStatus.NotSend;
	}
}
