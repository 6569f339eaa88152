package com.weldarix.osa.prm.controller.message;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.utils.BadgeUtils;
import com.weldarix.osa.prm.utils.Utility;

/**
 * Builds notification data from the pending counts of all sessions and shows it only when
 * something is unread.
 */
public final class NotificationDataManager {
	private Context context;
	private ArrayList sessions;
	private NotificationData lastNotifyData;

	/**
	 * Counts sessions with pending messages and the total pending messages; with 3 sessions
	 * holding 0, 2 and 5 pending, members is 2 and msgCounts is 7. A null session list gives 0 and
	 * 0.
	 */
	private NotificationData getNotifyDataInstance(NotificationKey notifyKey,
			String text, int voiceSeconds) {
		int msgCounts = 0;
		int members = 0;
		if (sessions != null) {
			// Iterates under Utility.fileLock so the shared list is not changed while it is
			// walked.
			synchronized (Utility.fileLock) {
				SessionBase session;
				Iterator iter = sessions.iterator();
				while (iter.hasNext()) {
					session = (SessionBase) iter.next();
					if (session.getPendingCount() != 0)
						members++;
					msgCounts += session.getPendingCount();
				}
			}
		}
		NotificationData nd = new NotificationData(this, members, msgCounts,
				notifyKey);
		// Text keys carry the message text; any other type gets the third argument as voice
		// seconds.
		if (notifyKey.getMsgType() == MessageType.Text)
			nd.setText(text);
		else
			nd.setVoiceSeconds(voiceSeconds);
		return nd;
	}

	/**
	 * Keeps the new data as the last notification even when nothing is shown, so later key checks
	 * use it.
	 */
	public final void notifyToTitle(NotificationKey notifyKey,
			String newContent, int voiceSeconds) {
		Logger.logInfo((new StringBuilder(
				"NotificationDataManager.notifyTotitle().msgContent="))
				.append(newContent).toString());
		lastNotifyData = getNotifyDataInstance(notifyKey, newContent,
				voiceSeconds);
		ActivityStack activitystack = ActivityStack.getInstance();
		// The third argument to showOpenNotification is true only when the app runs in the background.
		if (activitystack.isInBackground()) {
			Logger.logInfo("NotificationDataManager.notifyTotitle().backgroundRun");
			if (!lastNotifyData.hasNoUnread()) {
				Logger.logInfo("NotificationDataManager.notifyTotitle.backgroundRun.toStart:showNotificationForOpen");
				BadgeUtils.showOpenNotification(context, lastNotifyData, true);
			} else {
				Logger.logInfo("PrmService.backgroundNotify():未读消息数为0");
			}
		} else {
			Logger.logInfo("NotificationDataManager.notifyTotitle.frontgroundRun");
			if (!lastNotifyData.hasNoUnread())
				BadgeUtils.showOpenNotification(context, lastNotifyData, false);
		}
	}

	/**
	 * Returns false when no notification has been built yet.
	 */
	public final boolean isOpenLastNotifyDataSession(int msgId) {
		boolean result = false;
		if (lastNotifyData != null)
			result = lastNotifyData.keyMatches(msgId);
		else
			Logger.logInfo("NotificationDataManager.isOpenLastNotifyDataSession(), _lastNotifyData == null");
		return result;
	}

	public final boolean isLastTitleNotifyBySessionDbId(int sessionId) {
		boolean result = false;
		if (lastNotifyData != null)
			result = lastNotifyData.keyMatchesBySessionDbId(sessionId);
		else
			Logger.logInfo("NotificationDataManager.isLastTitleNotifyBySessionDbId(), _lastNotifyData == null");
		return result;
	}

	public NotificationDataManager(ArrayList sessions, Context context) {
		this.sessions = sessions;
		this.context = context;
	}
}
