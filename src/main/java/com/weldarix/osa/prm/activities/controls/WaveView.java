/*
 * Draws audio bytes as vertical one-pixel bars and paints a progress overlay that grows with time
 * since playback started. prepare must follow setAudioData and setDuration: it sets the samples
 * per bar from the target width. The first onDraw then counts the bars and derives the
 * milliseconds per bar. playFrom and resume start WaveRedrawer, which invalidates the view on that
 * interval; each draw recomputes the current bar from the clock, and stop and reset halt the
 * ticker.
 */
package com.weldarix.osa.prm.activities.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

import java.util.Date;

public class WaveView extends View {

	/**
	 * Static, so the placeholder bitmap is loaded once and shared by every WaveView.
	 */
	private static Bitmap placeholderBitmap;

	private byte[] audioData;
	private float duration;

	private Paint paint;

	private int scale;
	private int maxWaveWidth;
	private PlaybackListener progressListener;

	private int samplesPerBar;
	/**
	 * Counted only during the first draw after prepare or reset, while analysed is false.
	 */
	private int drawnCount = 0;
	private float barStep;
	private boolean analysed = false;

	private int currentBar = 1;
	private int centerY;

	private Date playStart;
	private long pausedOffset;

	/**
	 * Milliseconds per bar; it stays 0 until the first draw, so an earlier playFrom posts its
	 * first tick with no delay.
	 */
	int intervalMs;
	boolean playing = false;
	boolean animating = false;

	Handler handler;
	private Runnable ticker;

	private int startX = 0;
	private int paddingTop = 0;

	private int color = 0;

	public WaveView(Context context) {
		super(context);
		this.handler = new Handler();
		this.ticker = new WaveRedrawer(this);
		this.paint = new Paint();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.handler = new Handler();
		this.ticker = new WaveRedrawer(this);
		this.paint = new Paint();

	}
	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.handler = new Handler();
		this.ticker = new WaveRedrawer(this);
		this.paint = new Paint();

	}

	/**
	 * Maps a byte's magnitude to a bar height. Values 0 to 9 get fixed heights of 2 to 6. Larger
	 * values scale by maxAmpl/128; with maxAmpl 60, a sample of 100 gives 46 and a sample of 10
	 * gives 4, raised to 5.
	 */
	private static int scaleSample(int maxAmpl, int sample) {
		sample = Math.abs(sample);
		int value = sample == 0 ? 2 : sample == 1 ? 3 : ((sample == 2 || sample == 3) ? 4
				: ((sample == 4 || sample == 5) ? 5 : ((sample >= 6 && sample <= 9) ? 6 : 0)));
		if (value == 0) {
			value = Math.abs(sample) * maxAmpl / 128;
			if (value == 0) {
				value = 2;
			} else if (value == 1) {
				value = 3;
			} else if (value <= 5) {
				value++;
			}
		}
		return value;
	}

	/**
	 * Interpolates linearly from a 50 dp minimum at 1 s to maxWidth at 60 s. At density 2 with a
	 * maximum of 400, 30.5 s gives 100 + 300 × 29.5/59 = 250.
	 */
	public final float computeWidth(float duration, int maxWidth) {
		int minWidth = 50;
		float density = getResources().getDisplayMetrics().density;
		if (density != 1.f) {
			minWidth = Math.round(minWidth * density);
		}
		if (duration <= 1) {
			return minWidth;
		}
		return minWidth + (maxWidth - minWidth) * ((duration - 1) / 59);
	}

	public final void prepare() {
		this.analysed = false;
		this.drawnCount = 0;
		this.barStep = 1;
		this.centerY = 0;
		// Bars are centered on half the scale plus the top padding.
		this.centerY += scale / 2 + paddingTop;

		float computedWidth = this.computeWidth(this.duration, this.maxWaveWidth);
		int dataLen = this.audioData.length;
		// Samples per bar comes from the bar count at one pixel per bar; for 8000 bytes over 160
		// px it is 50. At least 1, so short data still advances onDraw's loop.
		samplesPerBar = Math.max(1, Math.round(dataLen / computedWidth));
	}

	/**
	 * Clears the data and every playback flag, so setAudio and prepare must run again before bars
	 * are drawn.
	 */
	public final void reset() {
		handler.removeCallbacks(ticker);
		playing = false;
		animating = false;
		analysed = false;
		drawnCount = 0;
		currentBar = 1;
		audioData = null;
		duration = 0;
	}

	public final void setProgressListener(PlaybackListener listener) {
		this.progressListener = listener;
	}

	public final void setAudioData(byte[] data) {
		this.audioData = data;
	}

	public final void setDuration(float duration) {
		this.duration = duration;
	}

	public final void setScale(int scale) {
		this.scale = scale;
	}

	public final void setMaxWaveWidth(int width) {
		this.maxWaveWidth = width;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	/**
	 * A null time is ignored; otherwise the overlay restarts from the first bar.
	 */
	public final void playFrom(Date startAt) {
		if (startAt != null) {
			this.playStart = startAt;

			handler.postDelayed(ticker, intervalMs);
			this.playing = true;
			this.animating = false;
			this.currentBar = 1;
		}
	}

	public final void stop() {
		handler.removeCallbacks(ticker);
		playing = false;
		currentBar = 1;
		invalidate();
	}

	/**
	 * Backdates playStart by pausedOffset so the elapsed time, and with it the overlay, continues
	 * from that offset.
	 */
	public final void resume() {
		Date fakeStart = new Date(new Date(System.currentTimeMillis()).getTime() - pausedOffset);
		this.playStart = fakeStart;
		handler.postDelayed(ticker, intervalMs);
		playing = true;
		animating = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.audioData == null || this.audioData.length == 0) {
			// Prefers the default wave from Utility and falls back to the bundled drawable only
			// when that returns null.
			if (placeholderBitmap == null && (placeholderBitmap = Utility.getDefaultWave(getContext())) == null) {
				placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wave_default);
			}
			canvas.drawBitmap(placeholderBitmap, 0, 0, null);
		} else {
			int idx = 1;

			paint.setAntiAlias(true);
			paint.setColor(getResources().getColor(color));
			paint.setStrokeWidth(1);

			idx = 1;
			int drawIdx = 1;
			int len = this.audioData.length;
			int amp = 0, halfAmp = 0;
			// Takes every samplesPerBar-th byte; 8000 bytes at 50 per bar read indices 1, 51 …
			// 7951, giving 160 bars.
			while (idx <= len) {
				amp = scaleSample(this.scale, this.audioData[idx - 1]);
				halfAmp = amp / 2;
				canvas.drawLine(startX + drawIdx * barStep, centerY - halfAmp,
					startX + drawIdx * barStep, centerY + halfAmp, paint);
				idx += samplesPerBar;
				if (!analysed) {
					drawnCount++;
				}
				drawIdx++;
			}
			if (!analysed) {
				// Spreads the duration over the drawn bars; 4 s over 160 bars gives 25 ms. The
				// minimum of 1 keeps the later division from dividing by zero.
				intervalMs = Math.max(1, (int) (duration * 1000 / drawnCount));
				analysed = true;
			}

			if (this.playing) {
				paint.setColor(getResources().getColor(R.color.wave_progress));
				Date systemTime = TimeUtils.now();
				// The division is on longs and rounds down before Math.round; 1000 ms elapsed at
				// 25 ms gives bar 40.
				currentBar = Math.round((systemTime.getTime() - playStart.getTime()) / intervalMs);
				// Past the last bar, playback ends, the listener is told, and the redraw shows the
				// wave without the overlay.
				if (currentBar > drawnCount) {
					playing = false;
					animating = false;
					if (progressListener != null) {
						progressListener.onFinished();
					}
					currentBar = 1;
					pausedOffset = 0;
					this.invalidate();
				} else {
					idx = 1;
					drawIdx = 1;

					// Stops at (currentBar − 1) × samplesPerBar + 1, so exactly currentBar bars
					// are overdrawn; bar 40 at 50 per bar ends at index 1951.
					while (idx <= (currentBar - 1) * samplesPerBar + 1) {
						amp = scaleSample(this.scale, this.audioData[idx - 1]);
						halfAmp = amp / 2;
						canvas.drawLine(startX + drawIdx * barStep, centerY - halfAmp,
							startX + drawIdx * barStep, centerY + halfAmp, paint);
						idx += samplesPerBar;
						drawIdx++;
					}
					currentBar++;
				}
			}

		}
	}
}
