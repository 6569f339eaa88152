/*
 * Each run shows the toast again and reschedules itself 3 s later until startedAt plus
 * durationSeconds has passed, then cancels. With 10 s, runs at about 0, 3, 6 and 9 s show the
 * toast, and the run at 12 s cancels it.
 */
package com.weldarix.osa.prm.activities.controls;

import com.weldarix.osa.prm.utils.DateUtil;

import java.util.Date;

final class ToastChecker implements Runnable {
	private CountdownToast owner;
	
	ToastChecker(CountdownToast owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		Date expiresAt = DateUtil.addSeconds(owner.startedAt, owner.durationSeconds);
		if (expiresAt.before(new Date())) {
			owner.cancel();
		} else {
			owner.toast.show();
			owner.handler.postDelayed(owner.checker, 3 * 1000);
		}
	}	
}
