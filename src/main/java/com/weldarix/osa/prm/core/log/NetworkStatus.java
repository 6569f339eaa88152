/*
 * Reads the active network from ConnectivityManager to tell whether the device is on a WAP-style
 * connection, is on Wi-Fi, or has any active network at all. Each check fetches the active
 * NetworkInfo afresh, and a null result is treated as disconnected.
 */
package com.weldarix.osa.prm.core.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkStatus {

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no active network.
        if (cm == null)
            return null;
        return cm.getActiveNetworkInfo();
    }

    // 1表示wap模式，2表示net模式, 0表示断开
    private static int getWapState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null)
            return 0;
        // An active network that is not CONNECTED, or whose extra info is null or does not end in
        // "wap" (case-insensitive), yields 2.
        if (info.getState() == NetworkInfo.State.CONNECTED && info.getExtraInfo() != null && info.getExtraInfo().toLowerCase().endsWith("wap"))
            return 1;

        return 2;
    }

    public static boolean isWapNetwork(Context context) {
        // getWapState is evaluated once for this log line and again for the decision below.
        Logger.logInfo("PhoneWrap.IsWapNetWork. check IsWapNetWork:" + getWapState(context));

        boolean isWap = false;
        if (getWapState(context) == 1) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telManager.getNetworkType();
            isWap = true;
        }
        return isWap;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // -1 matches no connection type, so a missing network gives false.
        int type = info != null ? info.getType() : -1;
        return type == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns true whenever an active NetworkInfo exists; isAvailable is only logged, not tested.
     * A null context gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            NetworkInfo info = getActiveNetworkInfo(context);
            if (info != null) {
                Logger.logInfo("PhoneWrap.CheckNetWrokAvailable network:" + info.getTypeName() + " subTypeName:" + info.getSubtypeName()
                        + "." + info.getExtraInfo() + " isAvailable:" + info.isAvailable());
                return true;
            }
        }
        return false;
    }

}
