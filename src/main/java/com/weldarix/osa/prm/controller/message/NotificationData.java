package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageType;

/**
 * Notification text and counts for one key; sessionCount is the number of sessions with pending
 * messages.
 */
public final class NotificationData {
	private NotificationDataManager owner;
	private NotificationKey notifyKey;
	private int sessionCount;
	private int msgCount;
	private String text;
	private int voiceSeconds;

	public final int getDbId() {
		return notifyKey.getSessionDbId();
	}

	public final void setVoiceSeconds(int value) {
		voiceSeconds = value;
	}

	public final void setText(String value) {
		text = value;
	}

	public final boolean hasNoUnread() {
		return msgCount == 0;
	}

	public final boolean keyMatches(int msgId) {
		boolean result;
		// A missing key never matches and is logged.
		if (notifyKey == null) {
			Logger.logError("NotificationDataManager.NotificationData.equals() _notificationkey==null");
			result = false;
		} else {
			result = notifyKey.matchesMsgId(msgId);
		}
		return result;
	}

	/**
	 * Shows "key:" followed by the text, or the voice length for voice keys; any other type shows
	 * only "key:".
	 */
	public final String toDisplayString() {
		StringBuffer sb = new StringBuffer();
		sb.append(notifyKey.getKey());
		sb.append(":");
		if (MessageType.Text == notifyKey.getMsgType()) {
			sb.append(text);
		} else if (notifyKey.getMsgType() == MessageType.Voice) {
			sb.append("语音消息（");
			sb.append(voiceSeconds);
			sb.append("秒）");
		}
		return sb.toString();
	}

	public final boolean keyMatchesBySessionDbId(int sessionDbId) {
		boolean result;
		if (notifyKey == null) {
			Logger.logError("NotificationDataManager.NotificationData.equalsBySessionDbId() _notificationkey==null");
			result = false;
		} else {
			result = notifyKey.equalsBySessionDbId(sessionDbId);
		}
		return result;
	}

	/**
	 * With more than one session the summary counts senders, as in 来自3人的7条; otherwise it names the
	 * single key.
	 */
	public final String getUnreadSummary() {
		return (sessionCount > 1) ? (new StringBuffer()).append("来自")
				.append(sessionCount).append("人的").append(msgCount).append(
						"条 未读消息").toString() : (new StringBuffer()).append(
				"来自").append(notifyKey.getKey()).append("的").append(msgCount)
				.append("条 未读消息").toString();
	}

	public NotificationData(NotificationDataManager manager,
			int sessionCount, int msgCount, NotificationKey notifyKey) {
		this.owner = manager;
		this.sessionCount = sessionCount;
		this.msgCount = msgCount;
		this.notifyKey = notifyKey;
	}
}
