/*
 * Posts and cancels the app's status-bar message notification, using id 1 in both places, so a new
 * notification replaces the previous one. showOpenNotification builds it from NotificationData
 * with a blue LED, vibration in some cases, and a sound chosen by strength. It then attaches an
 * intent that reopens MainActivity carrying the message's database id.
 */
package com.weldarix.osa.prm.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.weldarix.osa.prm.activities.MainActivity;
import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.amr.VoiceRecordManager;
import com.weldarix.osa.prm.controller.message.NotificationData;
import com.weldarix.osa.prm.core.log.Logger;

@SuppressWarnings("deprecation")
public final class BadgeUtils {

    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Id 1 matches the id passed to nm.notify in showOpenNotification, so this removes that
        // notification.
        nm.cancel(1);
    }

    public static void showOpenNotification(Context context, NotificationData notifyData, boolean highStrength) {
        Logger.logInfo("NotificationWrap.showNotificationForOpen(): tickerText=" + notifyData.toDisplayString());
        NotificationManager nm = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        String tickerText = notifyData.toDisplayString();
        Notification notification = new Notification(R.drawable.icon, tickerText,
                System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notification.defaults |= Notification.DEFAULT_LIGHTS;

        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 5000;

        // Vibration is added only for high-strength alerts while Utility reports silent mode. The
        // pattern lists alternating off and on times in milliseconds, starting with a 250 ms wait.
        if (highStrength && Utility.isSilentMode(context)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            long[] vibrate = {250, 150, 150, 150, 250};
            notification.vibrate = vibrate;
        }
        // The sound is left unset while VoiceRecordManager reports a recording in progress.
        // Otherwise high strength selects the messagein_ho resource and low strength selects
        // messagein_li.
        if(!VoiceRecordManager.getInstance().isRecording()){
        	notification.sound = highStrength ?
                    Uri.parse("android.resource://com.weldarix.osa.prm.activities/raw/messagein_ho") : Uri.parse("android.resource://com.weldarix.osa.prm.activities/raw/messagein_li");

        }

        int dbId = notifyData.getDbId();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
        // hands it this intent, instead of stacking a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("fromNotificationTitle", "fromNotificationTitle");
        bundle.putInt("fromNotificationTitleKey", dbId);
        notificationIntent.putExtras(bundle);
        notificationIntent.putExtra("mainactivity", 1);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. Tapping the notification therefore opens the dbId of the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The title is the unread summary, and the body is the same display string used as the
        // ticker text.
        notification.setLatestEventInfo(context, notifyData.getUnreadSummary(), notifyData.toDisplayString(),
                contentIntent);
        nm.notify(1, notification);
    }
}
