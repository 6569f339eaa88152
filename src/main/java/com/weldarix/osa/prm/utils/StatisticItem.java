/*
 * Holds one counter with a type, a yyyymm date, a value and a sequence, plus a reported flag.
 * markReported sets the flag, and this class never clears it. FlowMonitor creates and increments
 * these items and writes the ones marked reported to its store.
 */
package com.weldarix.osa.prm.utils;

import com.weldarix.osa.prm.core.log.Logger;

public final class StatisticItem {
	private FlowMonitor owner;
	private boolean reported;
	private int sequence;
	private String date;
	int type;
	private int value;

	public final void markReported() {
		reported = true;
	}

	public final void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final boolean isReported() {
		return reported;
	}

	public final int getSequence() {
		return sequence;
	}

	public final void setValue(int value) {
		this.value = value;
	}

	public final int getType() {
		return type;
	}

	/**
	 * A count of zero or less is logged as an error but still added, so the value can go down.
	 */
	public final void addValue(int addCount) {
		if (addCount <= 0) {
			Logger.logError("Statistics.StatisticItem.addValue(): addCount 值非法，value="
					+ addCount);
		}
		value += addCount;
	}

	public final int getValue() {
		return value;
	}

	public final String getDate() {
		return date;
	}

	public StatisticItem(FlowMonitor owner) {
		this.owner = owner;
		this.reported = false;
		this.sequence = 0;
	}
}
