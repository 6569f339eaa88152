package com.weldarix.osa.prm.activities;

import com.weldarix.osa.prm.core.log.Logger;

/** The VoiceTimeoutRunnable handles the voice recording timeout of the ChatActivity. */
final class VoiceTimeoutRunnable implements Runnable {
	
	/** The owner class of the voice clip listener. */
	private VoiceTouchListener owner;

	/**
	 * Instantiates a new voice timeout process runnable.
	 * 
	 * @param o
	 *            the class instance which has the listener class
	 */
	VoiceTimeoutRunnable(VoiceTouchListener o) {
		owner = o;
	}

	/** {@inheritDoc} */
	public final void run() {
		// Ends the recording only if it is still running, so a late run after a normal stop does
		// nothing.
		if (owner.chatActivity.isRecording()) {
			owner.chatActivity.resetVoiceInput(owner.chatActivity.voiceButtonBar,
				owner.chatActivity.voiceLightView,
				owner.chatActivity.recordTimer);
			Logger
				.logInfo("ChatActivity.voiceClip.onTouch.myHandler.run(): 超时自动发送");
		}
	}
}
