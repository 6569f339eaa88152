/*
 * Lays out every adapter item as a fixed child view with no recycling, giving each view the stored
 * click and touch listeners.
 */
package com.weldarix.osa.prm.activities.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class LinearLayoutForListView extends LinearLayout {
	private ListAdapter adapter;
	private OnClickListener clickListener = null;
	private OnTouchListener touchListener = null;

	public LinearLayoutForListView(Context context, AttributeSet attribute) {
		super(context, attribute);
	}

	public final void setClickListener(OnClickListener listener) {
		clickListener = listener;
	}

	/**
	 * Listeners are attached only while this loop runs, so set them before calling it. A second
	 * call appends more children without removing the old ones.
	 */
	public final void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		View v;
		int count = this.adapter.getCount();
		for (int i = 0; i < count; i++) {
			v = this.adapter.getView(i, null, null);
			v.setOnTouchListener(touchListener);
			v.setOnClickListener(clickListener);
			// The view id carries the item position
			v.setId(i);
			addView(v, i);
		}
	}

	/**
	 * Overridden to store the listener for the item views instead of setting it on the layout
	 * itself.
	 */
	public void setOnTouchListener(OnTouchListener listener) {
		touchListener = listener;
	}

}
