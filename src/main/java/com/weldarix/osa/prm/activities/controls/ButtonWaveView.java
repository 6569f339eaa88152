/*
 * Pairs a play button with a waveform in one horizontal row and keeps the playback flags and
 * button icon in step with the wave. The constructor reads the wave size and color from layout
 * attributes, and onFinishInflate then builds the button and WaveView, so that step must finish
 * before the other public methods run. setAudio hands the bytes to the wave and sizes it, showTime
 * starts or resets the animation, and setState, stopPlayback and startPlayback switch the icon and
 * the playing, paused and stopped flags. Button clicks go to the WaveClickListener, and the end of
 * playback comes back through PlaybackEndHandler.
 */
package com.weldarix.osa.prm.activities.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.weldarix.osa.prm.activities.ButtonWaveViewAttrs;
import com.weldarix.osa.prm.activities.R;

import java.util.Date;

public class ButtonWaveView extends LinearLayout {
	private Context context = getContext();

	private LinearLayout.LayoutParams buttonParams;
	private LinearLayout.LayoutParams waveParams;

	private int waveHeight;
	private int waveWidth;
	private int waveColor;

	private LinearLayout waveContainer;
	private WaveView waveView;
	ImageButton playButton;

	WaveClickListener waveClickListener;

	boolean playing = false;
	boolean paused = false;
	boolean stopped = false;
	private boolean pendingClick = false;
	private boolean wasPlaying = false;

	/**
	 * Converts a density-independent size to pixels; at density 2.0 an attribute value of 80
	 * becomes 160, and at density 1 the value is returned unchanged.
	 */
	private int toPixels(int px) {
		float density = getResources().getDisplayMetrics().density;
		if (density != 1.f) {
			px = Math.round(density * px);
		}
		return px;
	}

	public ButtonWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(buttonParams);

		// Attribute index 0 is the wave height and 1 is the wave width, both defaulting to 0;
		// index 2 is a color resource id that falls back to R.color.wave.
		TypedArray a = context.obtainStyledAttributes(attrs, ButtonWaveViewAttrs.attrIds);
		this.waveHeight = toPixels(a.getInt(0, 0));
		this.waveWidth = toPixels(a.getInt(1, 0));
		this.waveColor = a.getResourceId(2, R.color.wave);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views are built here rather than in the constructor, so showTime, setAudio and
		// the playback methods need this step to have run first.
		waveContainer = new LinearLayout(context);

		buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.weight = 1;
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		playButton = new ImageButton(context);
		playButton.setBackgroundResource(R.drawable.play_voice);
		playButton.setOnClickListener(new PlayButtonClickHandler(this));
		waveContainer.addView(playButton, buttonParams);

		waveParams = new LinearLayout.LayoutParams(waveWidth, waveHeight);
		waveParams.leftMargin = 5;
		waveParams.topMargin = 5;

		waveView = new WaveView(context);
		// The wave height is the amplitude scale, and the maximum width is passed as the wave
		// view's maximum width.
		waveView.setScale(waveHeight);
		waveView.setMaxWaveWidth(waveWidth);
		waveView.setProgressListener(new PlaybackEndHandler(this));
		waveContainer.addView(waveView, waveParams);
		// The button stays unclickable until setAudio receives non-empty data.
		playButton.setClickable(false);

		addView(waveContainer, buttonParams);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * A null start time clears the wave, restores its full width and disables the button;
	 * otherwise the wave animates from the given time.
	 */
	public final void showTime(Date startAt) {
		if (startAt == null) {
			playButton.setClickable(false);
			waveParams.width = waveWidth;
			waveView.setLayoutParams(waveParams);
			waveView.reset();
		} else {
			waveView.playFrom(startAt);
		}
	}

	public final void setWaveClickListener(WaveClickListener listener) {
		waveClickListener = listener;
	}

	public final void stopPlayback() {
		waveView.stop();
		playButton.setBackgroundResource(R.drawable.play_voice);
		playing = false;
		stopped = true;
	}

	public final void startPlayback() {
		waveView.resume();
		playButton.setBackgroundResource(R.drawable.chat_stop_voice);
		playing = true;
		stopped = false;
	}

	/**
	 * Empty or null data shrinks the wave to half the maximum width and leaves the button
	 * disabled. Otherwise the width follows the duration, for example 250 px for 30.5 s when the
	 * minimum is 100 and the maximum 400.
	 */
	public final void setAudio(byte[] data, float duration) {
		waveView.setColor(waveColor);
		waveView.setAudioData(data);
		waveView.setDuration(duration);
		if (data == null || data.length == 0) {
			waveParams.width = waveWidth / 2;
			waveView.setLayoutParams(waveParams);
		} else {
			playButton.setClickable(true);
			waveView.prepare();
			waveParams.width = Math.round(waveView.computeWidth(duration, waveWidth));
			waveView.setLayoutParams(waveParams);
		}
	}

	/**
	 * States 2 and 3 change only the icon and keep the previous playing, paused and stopped flags;
	 * any other value does nothing.
	 */
	public final void setState(int state) {
		switch (state) {
		case -1: // Stop
			playButton.setBackgroundResource(R.drawable.play_voice);
			playing = false;
			paused = false;
			stopped = true;
			break;
		case 0: // Pause
			playButton.setBackgroundResource(R.drawable.button_play_nr);
			playing = false;
			paused = true;
			stopped = false;
			break;
		case 1: // Play
			playButton.setBackgroundResource(R.drawable.chat_stop_voice);
			playing = true;
			paused = false;
			stopped = false;
			break;
		case 2: // Loading
			playButton.setBackgroundResource(R.drawable.button_play_refresh);
			break;
		case 3: // Error
			playButton.setBackgroundResource(R.drawable.button_play_error);
			break;
		}
	}

}
