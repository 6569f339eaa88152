package com.weldarix.osa.prm.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.weldarix.osa.prm.utils.Utility;

/**
 * 关于界面：显示版本号。leftDown 和 rightDown 两处的双击手势由 AboutDebugTouchListener 处理。
 */
public class AboutActivity extends ActivityBase {

	/** Context for the debug toasts. */
	Context context;
	/** Taps counted so far in the current pair. */
	int tapCount;
	/**
	 * Time of the first tap of the current pair.
	 */
	long firstTapTime;
	/**
	 * Time of the second tap of the current pair.
	 */
	long secondTapTime;
	/** Id of the view the first tap hit. */
	int firstTapId;

	/** Starts counting taps again. */
	final void resetTapState() {
		// Only the count is cleared; the tap times and firstTapId keep their old values.
		tapCount = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		context = this;

		TextView versionView = (TextView) findViewById(R.id.about_version);
		versionView.setText(getString(R.string.about_version, Utility.getVersionName(this)));

		// One listener instance serves both views, and the tap state it uses lives in this
		// activity.
		AboutDebugTouchListener listener = new AboutDebugTouchListener(this);
		findViewById(R.id.leftDown).setOnTouchListener(listener);
		findViewById(R.id.rightDown).setOnTouchListener(listener);
	}
}
