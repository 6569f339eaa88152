package com.weldarix.osa.prm.activities;

import android.view.MotionEvent;
import android.view.View;

/** The Class ChatInputTouchListener switches the chat page to text input. */
final class ChatInputTouchListener implements View.OnTouchListener {
	
	/** The owner activity. */
	private ChatActivity activity;

	/**
	 * Instantiates a new ChatInputTouchListener.
	 * 
	 * @param a
	 *            the activity
	 */
	ChatInputTouchListener(ChatActivity a) {
		this.activity = a;
	}

	/**
	 * {@inheritDoc} 
	 * 
	 * Invoked on any touch of the view; the event is not consumed.
	 */
	public final boolean onTouch(View v, MotionEvent event) {
		// Switches to text input on every touch event, not only on down.
		activity.showTextInput();
		return false;
	}

}
