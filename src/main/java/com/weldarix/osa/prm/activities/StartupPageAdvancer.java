/*
 * Runs one step of the StartupPage slide show and reposts itself through the page's handler every
 * 3000 ms. With three slides and no pause, the step 3 s after resume moves to index 1, the one at
 * 6 s to index 2, and the one at 9 s opens RegisterActivity and finishes the page.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.animation.AnimationUtils;

final class StartupPageAdvancer implements Runnable {

    private StartupPage page;

    StartupPageAdvancer(StartupPage p) {
        this.page = p;
    }

    @Override
    public final void run() {
        if (page.currentIndex == page.images.length - 1) {
            Intent i = new Intent();
            i.setClass(page, RegisterActivity.class);
            page.startActivity(i);
            page.finish();
        } else {
            page.imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(page, R.anim.slide_in_right));
            page.imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(page, R.anim.slide_out_left));
            // The pre-increment moves the index before the image lookup, so the arrow lookup below
            // reads the new index too.
            page.imageSwitcher.setImageResource(page.images[++page.currentIndex]);

            page.arrowSwitcher.setInAnimation(AnimationUtils.loadAnimation(page, R.anim.slide_in_right));
            page.arrowSwitcher.setOutAnimation(AnimationUtils.loadAnimation(page, R.anim.slide_out_left));
            page.arrowSwitcher.setImageResource(page.arrows[page.currentIndex]);
            page.handler.postDelayed(page.slideRunnable, 3000);
        }
    }
}
