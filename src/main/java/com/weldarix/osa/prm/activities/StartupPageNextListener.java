/*
 * Advances the startup slides on tap: before the last image it stops the automatic slide runnable
 * and slides both switchers one step from right to left; on the last image it stops the runnable,
 * opens registration and closes the startup page.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;

final class StartupPageNextListener implements View.OnClickListener {

    private StartupPage page;

    StartupPageNextListener(StartupPage activity) {
        this.page = activity;
    }

    @Override
    public final void onClick(View v) {
        // With three images, for example, taps at index 0 and 1 advance to 1 and 2, and a tap at
        // index 2 opens registration.
        if (this.page.currentIndex < (this.page.images.length - 1)) {
            this.page.handler.removeCallbacks(this.page.slideRunnable);
            this.page.imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this.page, R.anim.slide_in_right));
            this.page.imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this.page, R.anim.slide_out_left));
            // The pre-increment moves currentIndex before the image is read, and the arrow line
            // below uses the new index, so arrows must be at least as long as images.
            this.page.imageSwitcher.setImageResource(this.page.images[++this.page.currentIndex]);
            this.page.arrowSwitcher.setInAnimation(AnimationUtils.loadAnimation(this.page, R.anim.slide_in_right));
            this.page.arrowSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this.page, R.anim.slide_out_left));
            this.page.arrowSwitcher.setImageResource(this.page.arrows[this.page.currentIndex]);
        } else if (this.page.currentIndex == (this.page.images.length - 1)) {
            // "Register" flow
            this.page.handler.removeCallbacks(this.page.slideRunnable);
            Intent registerIntent = new Intent();
            registerIntent.setClass(this.page, RegisterActivity.class);
            this.page.startActivity(registerIntent);
            this.page.finish();
        }
    }
}
