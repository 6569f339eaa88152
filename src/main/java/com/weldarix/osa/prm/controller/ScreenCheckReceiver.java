package com.weldarix.osa.prm.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;

/**
 * Follows the screen state. Read receipts are only sent while isScreenOn is true, so it starts as
 * true until the first screen-off broadcast arrives.
 */
public final class ScreenCheckReceiver extends BroadcastReceiver
{
	/**
	 * Static so it can be read without a receiver reference. onReceive on the main thread is the
	 * only writer.
	 */
	public static boolean isScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Any other action leaves the value as it was, but keep-alive is still set again from it.
		if (Intent.ACTION_SCREEN_ON.equals(action))
			isScreenOn = true;
		else if (Intent.ACTION_SCREEN_OFF.equals(action))
			isScreenOn = false;
		Logger.logInfo("ScreenCheckReceiver onReceive isScreenOn:" + isScreenOn);
		// With the screen off the phone may sleep: KeepAliveService then wakes it for keep-alives.
		PrmEngine.getInstance().setKeepAlive(isScreenOn);
	}
}
