/*
 * Keeps a centered long toast on screen for a set time by re-showing it through ToastChecker on a
 * main-looper Handler. start records the start time and posts the first check. cancel removes
 * pending checks and hides the toast.
 */
package com.weldarix.osa.prm.activities.controls;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Date;

public final class CountdownToast {
	private Context context = null;
	Toast toast = null;
	Handler handler = null;
	int durationSeconds = 10;
	Date startedAt = null;

	Runnable checker = new ToastChecker(this);

	public CountdownToast(Context ctx, String text) {
		this.context = ctx;
		this.handler = new Handler(ctx.getMainLooper());
		this.toast = Toast.makeText(ctx, text, Toast.LENGTH_LONG);
		this.toast.setGravity(Gravity.CENTER, 0, 0);
	}

	public final void start() {
		startedAt = new Date();
		handler.post(checker);
	}
	
	/**
	 * ToastChecker reads the duration on every run, so a shorter duration takes effect at the next
	 * check.
	 */
	public final void shortenDuration() {
		this.durationSeconds = 6;
	}
	
	public final void cancel() {
		handler.removeCallbacks(checker);
		toast.cancel();
	}
}
