package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.log.Logger;

/**
 * Wraps a queued message with its session; sent becomes true only after a known item type is
 * dispatched.
 */
public final class UnSendMessageItem {
	private SingleSession session;
	private MsgItemBase msgItem;
	private boolean sent;

	public final boolean isSent() {
		return sent;
	}

	public final boolean matchesMsgId(int msgId) {
		boolean idMatches;
		if (msgId == 0)
			idMatches = false;
		else if (msgItem == null) {
			Logger.logError("UnSendMessageItem.equals, _msgItemBase == null");
			idMatches = false;
		} else {
			idMatches = msgItem.isSameMsgId(msgId);
		}
		return idMatches;
	}

	public final MsgItemBase getMsgItem() {
		return msgItem;
	}

	/**
	 * Unknown item types are skipped and stay unsent.
	 */
	public final void sendMsg() {
		if ((session == null) || (msgItem == null))
			Logger.logError("UnSendMessageItem.sendMsg, _session==null || _msgItemBase==null");
		else {
			if (msgItem instanceof SentVoiceItem) {
				session.sendVoiceItem((SentVoiceItem) msgItem);
				sent = true;
			}  else if (msgItem instanceof SentTextMsgItem) {
				session.sendTextItem((SentTextMsgItem) msgItem);
				sent = true;
			} else if (msgItem instanceof VoiceMsgItem) {
				session.requestVoiceData(((VoiceMsgItem) msgItem).getAudioData());
				sent = true;
			}
		}
	}

	public UnSendMessageItem(SingleSession session, MsgItemBase item) {
		this.session = session;
		msgItem = item;
		sent = false;
	}
}
