package com.weldarix.osa.prm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.NetworkStatus;

/**
 * Registered by PrmEngine.start for ConnectivityManager.CONNECTIVITY_ACTION; hands each change to
 * the engine with whether any network is active now.
 */
public final class NetCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The state is read now, not taken from the intent, so the engine gets the current network
		// state.
		PrmEngine.getInstance().onNetworkChanged(NetworkStatus.isNetworkAvailable(context));
	}
}
