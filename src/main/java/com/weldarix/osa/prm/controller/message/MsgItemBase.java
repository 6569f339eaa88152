package com.weldarix.osa.prm.controller.message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

public abstract class MsgItemBase {
	protected int msgId;
	protected String sender;
	protected String content;
	protected MessageType type;
	protected com.weldarix.osa.prm.core.model.MessageType msgCategory;
	protected int dbKeyId;
	protected String extraInfo;
	private boolean timeShown;
	protected boolean read;

	protected Date time;
	private String timeText;

	public final void setSender(String value) {
		sender = value;
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm", such as 2000-01-02 13:05; empty or unparsable input keeps the
	 * previous time.
	 */
	public final void setTimeString(String timeValue) {
		if (timeValue == null || timeValue.equals(""))
			Logger.logError("MsgItemBase.setDate(): time==null");
		else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				time = sdf.parse(timeValue);
				timeText = TimeUtils.format(time);
			} catch (ParseException e) {
				Logger.logException((new StringBuilder(
						"MsgItemBase.setDate():")).append(e.getMessage())
						.toString());
			}
		}
	}

	/**
	 * A zero id on either side never matches, since zero means no id was assigned.
	 */
	public final boolean isSameMsgId(int msgId) {
		boolean result;
		if (this.msgId == 0) {
			Logger.logError("MsgItemBase.equals, _msgId == 0");
			result = false;
		} else if (msgId == 0) {
			Logger.logInfo("MsgItemBase.equals, msgId == 0, 可能是语音消息数据下发");
			result = false;
		} else {
			result = (this.msgId == msgId);
		}
		return result;
	}

	public final void setDbKeyId(int dbKeyId) {
		// Invalid row ids are logged but stored anyway.
		if (!Utility.isValidRowId(dbKeyId))
			Logger.logError("MsgItemBase.setDBKeyID, dbKeyId==-1");
		this.dbKeyId = dbKeyId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isOutgoing() {
		return (MessageType.receivedText != type)
				&& (MessageType.receivedVoice != type);
	}

	public MessageStatus getSendState() {
		return MessageStatus.NotSend;
	}

	public final void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public final void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public final String getSender() {
		return sender;
	}

	/**
	 * True for every type except sentText, sentVoice and receivedText, and for those too when
	 * content is not empty.
	 */
	public final boolean isNonEmpty() {
		return ((type != MessageType.sentText)
				&& (type != MessageType.sentVoice) && (type != MessageType.receivedText))
				|| (!StringUtils.isEmpty(content));
	}

	public final boolean isTimeShown() {
		return timeShown;
	}

	public final void markTimeShown() {
		timeShown = true;
	}

	public final Date getDate() {
		// Items without a time get the current time on first read, and it then stays fixed.
		if (time == null) {
			time = TimeUtils.now();
			Logger.logInfo("MsgItemBase.getDate(): _time == null");
		}
		return time;
	}

	public final String getTimeText() {
		return timeText;
	}

	public final String getTimeString() {
		String result;
		if (time != null)
			result = TimeUtils.format(time);
		else {
			Logger.logErrorTagged("MsgItemBase.Time", "_time is null");
			result = TimeUtils.formatNow();
		}
		return result;
	}

	public final com.weldarix.osa.prm.core.model.MessageType getMsgType() {
		return msgCategory;
	}

	public final boolean isSelfSent() {
		return (type == MessageType.sentText)
				|| (type == MessageType.sentGroupText)
				|| (type == MessageType.sentVoice)
				|| (type == MessageType.sentGroupVoice);
	}

	public final boolean isRead() {
		return read;
	}

	public final int getDbKeyId() {
		return dbKeyId;
	}

	public final int getMsgId() {
		return msgId;
	}

	public final String getMsgContent() {
		String result;
		// Null content is returned as an empty string.
		if (content == null) {
			Logger.logInfo("MsgItemBase.getMsgContent: _msg == null，可能是语音消息通知");
			result = "";
		} else {
			result = content;
		}
		return result;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public MsgItemBase() {
		time = TimeUtils.now();
		timeText = TimeUtils.format(time);
	}
}
