package com.weldarix.osa.prm.activities;

import android.os.Bundle;
import android.widget.CheckedTextView;

import com.weldarix.osa.prm.controller.SettingStore;

/**
 * 语音质量：AMR 4.75、7.40、12.2 kbit/s 三选一（设置值 0、4、7），选中项保存在设置中。
 */
public class AmrBitRateActivity extends ActivityBase {

	/**
	 * Null until init. The row listeners read it, so they are attached only in init.
	 */
	SettingStore settings;
	private CheckedTextView rate0;
	private CheckedTextView rate4;
	private CheckedTextView rate7;

	/** Marks the row of the given setting value (0, 4 or 7). */
	final void updateBitRateSelection(int bitrate) {
		// Any other value leaves all three rows unchecked.
		rate0.setChecked(bitrate == 0);
		rate4.setChecked(bitrate == 4);
		rate7.setChecked(bitrate == 7);
	}

	@Override
	public void init() {
		super.init();
		// The rows answer only once the settings are at hand.
		settings = prmService.getSettings();
		rate0.setOnClickListener(new AmrBitRate0Listener(this));
		rate4.setOnClickListener(new AmrBitRate4Listener(this));
		rate7.setOnClickListener(new AmrBitRate7Listener(this));
		updateBitRateSelection(settings.getAmrBitrate());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service connection callback comes after onCreate returns, so these views are set
		// before init uses them.
		setContentView(R.layout.amr_bitrate);
		rate0 = (CheckedTextView) findViewById(R.id.amrbitrate_0);
		rate4 = (CheckedTextView) findViewById(R.id.amrbitrate_4);
		rate7 = (CheckedTextView) findViewById(R.id.amrbitrate_7);
	}
}
