package com.weldarix.osa.prm.activities;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldarix.osa.prm.core.log.Logger;

/**
 * Define a class named "ChatVoiceRecordControler" to response the voice record operation
 */
public final class ChatVoiceRecordControler {
	/** context */
	private Context _context;
	/** delete voice icon */
	private ImageButton _imgBtnCancelVoice;
	/** hint of delete voice */
	private TextView _txtCancelVoice;
	/** calculate of voice length */
	private Chronometer _calculater;

	/** the rect of delete voice icon */
	private Rect _cancelVoiceRect;
	/** does mouse is down on delete voice icon */
	private boolean _isDeleteVoice = false;

	/**
	 * initialize chat voice record control instance
	 */
	public ChatVoiceRecordControler(Context context, ImageButton imgBtnCancelVoice, TextView txtCancelVoice,
			Chronometer calculater) {
		_context = context;
		_imgBtnCancelVoice = imgBtnCancelVoice;
		_txtCancelVoice = txtCancelVoice;
		_calculater = calculater;

		initCancelVoiceRect();
	}

	/**
	 * initialize the rect of delete voice icon
	 */
	private void initCancelVoiceRect() {
		if (null != _imgBtnCancelVoice && null != _context) {
			int[] loc = new int[2];
			_imgBtnCancelVoice.getLocationInWindow(loc);
			int btnWidth = _imgBtnCancelVoice.getWidth();
			int btnHeight = _imgBtnCancelVoice.getHeight();
			// Screen position is read once, so it is zero or empty if the button is not laid out
			// yet; bindViews recomputes it.
			_cancelVoiceRect = new Rect(loc[0], loc[1], loc[0] + btnWidth, loc[1] + btnHeight);
			if (_cancelVoiceRect.bottom == 0 || _cancelVoiceRect.right == 0 || _cancelVoiceRect.top == 0) {
				Logger.logInfo("ChatVoiceRecordHelper.initCancelVoiceRect, _cancelVoiceRect.bottom == 0 || _cancelVoiceRect.right==0");
			}
		} else {
			Logger.logError("ChatVoiceRecordControler.initCancelVoiceRect, _imgBtnCancelVoice==null || _context==null");
		}
	}

	/**
	 * bind delete button, hint, and timer
	 * 
	 * @param imgBtnCancelVoice
	 *          delete button
	 * @param txtCancelVoice
	 *          hint
	 * @param calculater
	 *          timer
	 */
	public final void bindViews(ImageButton imgBtnCancelVoice, TextView txtCancelVoice,
			Chronometer calculater) {
		_imgBtnCancelVoice = imgBtnCancelVoice;
		_txtCancelVoice = txtCancelVoice;
		_calculater = calculater;

		initCancelVoiceRect();
	}

	/**
	 * reset cancel status
	 * 
	 * @return boolean, reset status
	 */
	public final boolean resetCancelState() {
		// Returns the cancel flag from before the reset, so the caller can tell whether release
		// happened over the delete icon.
		boolean bIsDeleteVoice = _isDeleteVoice;
		_imgBtnCancelVoice.setImageResource(R.drawable.delete_1);
		_txtCancelVoice.setVisibility(View.GONE);
		_calculater.setVisibility(View.VISIBLE);
		_isDeleteVoice = false;

		return bIsDeleteVoice;
	}

	/**
	 * check the point is in delete stop rect
	 * 
	 * @param x
	 *          point x
	 * @param y
	 *          point y
	 * @return whether the point in the delete stop rect
	 */
	public final boolean contains(int x, int y) {
		if (null == _cancelVoiceRect) {
			Logger.logError("ChatVoiceRecordControler.contains, _cancelVoiceRect==null");
			return false;
		}

		// Visuals change only on state transitions, so repeated move events do no redundant view
		// updates.
		if (_cancelVoiceRect.contains(x, y)) {
			// activate delete button
			if (!_isDeleteVoice) {
				_imgBtnCancelVoice.setImageResource(R.drawable.delete_2);
				_txtCancelVoice.setVisibility(View.VISIBLE);
				_calculater.setVisibility(View.GONE);

				_isDeleteVoice = true;
			}

			return true;
		} else {
			// inactivate delete button
			if (_isDeleteVoice) {
				_imgBtnCancelVoice.setImageResource(R.drawable.delete_1);
				_txtCancelVoice.setVisibility(View.GONE);
				_calculater.setVisibility(View.VISIBLE);

				_isDeleteVoice = false;
			}

			return false;
		}
	}

	public final boolean hasCancelRect() {
		// A rect with zero size counts as absent, for example one computed before layout.
		return null == _cancelVoiceRect ? false : !_cancelVoiceRect.isEmpty();
	}
}
