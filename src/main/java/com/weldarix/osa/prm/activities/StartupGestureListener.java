/*
 * Moves the startup page's image and arrow switchers one page per horizontal fling, and leaves for
 * the register page on a forward fling from the last image. Each page change cancels the owner's
 * pending slideRunnable, and images and arrows share currentIndex.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

/** The gesture listener for responding to user finger swipe actions. */
final class StartupGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	/** The owner activity. */
	private StartupPage owner;

	/**
	 * Instantiates a new gesture listener.
	 * 
	 * @param o
	 *            the owner activity
	 */
	StartupGestureListener(StartupPage o) {
		this.owner = o;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Only flings at least as fast horizontally as vertically and above 10 pixels per second
		// in x count; others are consumed with no effect.
		final int CLICK_SPEED_THRESHOLD = 10;
		// horizontal gesture
		if (Math.abs(velocityY) <= Math.abs(velocityX)
				&& Math.abs(velocityX) > CLICK_SPEED_THRESHOLD) {
			// left to right
			if (velocityX > 0) {
				// A positive x speed goes back one page; nothing happens on the first page.
				if (owner.currentIndex > 0) {
					owner.handler.removeCallbacks(owner.slideRunnable);
					owner.imageSwitcher.setInAnimation(AnimationUtils
							.loadAnimation(owner, R.anim.slide_in_left));
					owner.imageSwitcher.setOutAnimation(AnimationUtils
							.loadAnimation(owner, R.anim.slide_out_right));
					// The index is decremented before use: from 2 the switcher shows images[1] and
					// arrows[1].
					owner.imageSwitcher.setImageResource(owner.images[--owner.currentIndex]);

					owner.arrowSwitcher.setInAnimation(AnimationUtils
							.loadAnimation(owner, R.anim.slide_in_left));
					owner.arrowSwitcher.setOutAnimation(AnimationUtils
							.loadAnimation(owner, R.anim.slide_out_right));
					owner.arrowSwitcher.setImageResource(owner.arrows[owner.currentIndex]);
				}
			} else {
				// A negative x speed goes forward while a next image exists.
				if (owner.currentIndex < owner.images.length - 1) {
					owner.handler.removeCallbacks(owner.slideRunnable);
					owner.imageSwitcher.setInAnimation(AnimationUtils
							.loadAnimation(owner, R.anim.slide_in_right));
					owner.imageSwitcher.setOutAnimation(AnimationUtils
							.loadAnimation(owner, R.anim.slide_out_left));
					owner.imageSwitcher.setImageResource(owner.images[++owner.currentIndex]);

					owner.arrowSwitcher.setInAnimation(AnimationUtils
							.loadAnimation(owner, R.anim.slide_in_right));
					owner.arrowSwitcher.setOutAnimation(AnimationUtils
							.loadAnimation(owner, R.anim.slide_out_left));
					owner.arrowSwitcher.setImageResource(owner.arrows[owner.currentIndex]);
				} else if (owner.currentIndex == owner.images.length - 1) {
					owner.handler.removeCallbacks(owner.slideRunnable);
					Intent i = new Intent();
					i.setClass(owner, RegisterActivity.class);
					owner.startActivity(i);
					owner.finish();
				}
			}
		}
		// Returning true marks every fling as handled.
		return true;
	}
}
