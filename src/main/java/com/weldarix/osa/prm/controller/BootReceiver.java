/*
 * When the boot-completed broadcast arrives, starts PrmService with an explicit intent that uses
 * action android.intent.action.RUN and sets the boolean extra PrmServiceBoot to true. Any other
 * action is only logged.
 */
package com.weldarix.osa.prm.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldarix.osa.prm.core.log.Logger;

public class BootReceiver extends BroadcastReceiver
{
	
	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 如果是开机启动,则启动Service
		Logger.logInfo("BootReceiver onReceive1");
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			Logger.logInfo("BootReceiver onReceive1");
			Intent i = new Intent("android.intent.action.RUN");
			i.setClass(context, PrmService.class);
			i.putExtra("PrmServiceBoot", true);
			context.startService(i);
		}
	}
	
}
