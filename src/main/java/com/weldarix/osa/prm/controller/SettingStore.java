/*
 * Holds the auto-boot and AMR bitrate settings, with defaults of false and 4. Each setter also
 * commits the value to private shared preferences.
 */
package com.weldarix.osa.prm.controller;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingStore
{
	boolean autoBoot;
	public final boolean isAutoBoot()
	{
		return autoBoot;
	}
	int amrBitrate;
	public final void setAmrBitrate(int bitrate)
	{
		amrBitrate = bitrate;
		SharedPreferences.Editor editor = PrmService.getInstance().getSharedPreferences("35haoyou_setting", Context.MODE_PRIVATE).edit();
		editor.putInt("amrbitrate", amrBitrate);
		// commit writes the value synchronously before the setter returns.
		editor.commit();
	}
	public final void setAutoBoot(boolean boot)
	{
		autoBoot = boot;
		SharedPreferences.Editor editor = PrmService.getInstance().getSharedPreferences("35haoyou_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("autoboot", autoBoot);
		editor.commit();
	}
	public final int getAmrBitrate()
	{
		return amrBitrate;
	}
	/**
	 * The stored preferences are not read here, so a new instance always starts at the defaults.
	 */
	public SettingStore()
	{
		autoBoot = false;
		amrBitrate = 4;
	}
}
