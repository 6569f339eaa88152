package com.weldarix.osa.prm.activities;

import com.weldarix.osa.prm.utils.TimeUtils;

import java.util.Date;

/**
 * Tracks the time of the last accepted click; timeOut() forces isTooSoon() to false until the
 * next okClick().
 */
public final class ClickTimeout {
	private boolean timedOut = false;
	private Date clickTime;

	public final void okClick() {
		this.clickTime = TimeUtils.now();
		this.timedOut = false;
	}
	
	public final void timeOut(){
		this.timedOut= true;
	}

	public final boolean isTooSoon(){
		if(timedOut){
			return false;
		}
		
		if (this.clickTime == null) {
			return false;
		}
		// Returns true only within 15 seconds of okClick; integer division means 15.9 s still
		// counts as 15.
		long elapsedSeconds = (TimeUtils.now().getTime() - this.clickTime.getTime()) / 1000;
		return elapsedSeconds <= 15;
		
	}
}
