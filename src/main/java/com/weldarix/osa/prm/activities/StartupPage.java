/*
 * Plays a short slide show of three images with matching arrow images, then hands over to
 * registration. onCreate shows the first pair; onResume schedules StartupPageAdvancer after 3000
 * ms, which advances both switchers and reposts itself until the last slide. onPause and the Back
 * key cancel the pending step, and the exit dialog's negative and cancel listeners are attached to
 * resume it.
 */
package com.weldarix.osa.prm.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.weldarix.osa.prm.core.log.Logger;

public class StartupPage extends ActivityBase implements ViewSwitcher.ViewFactory {
    ImageSwitcher imageSwitcher;
    ImageSwitcher arrowSwitcher;
    private Button switchButton;
    /**
     * Index of the slide now shown, starting at 0; StartupPageAdvancer is the code here that moves
     * it forward.
     */
    int currentIndex = 0;
    GestureDetector gestureDetector;
    Handler handler;
    Runnable slideRunnable;

    /**
     * Acts as the view factory for both switchers; each switcher calls it to build the image views
     * it swaps between, all black-backed and stretched to fill the frame.
     */
    @Override
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    /**
     * images and arrows are read in parallel by currentIndex, so they must keep the same length;
     * StartupPageAdvancer ends the show when currentIndex reaches the last index of images.
     */
    Integer[] images = {R.drawable.sample_0, R.drawable.sample_1, R.drawable.sample_2};
    Integer[] arrows = {R.drawable.switch_arrow, R.drawable.switch_arrow_1, R.drawable.switch_arrow_2};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startpage);
        imageSwitcher = (ImageSwitcher) findViewById(R.id.switcher);

        if (imageSwitcher == null) {
            Logger.logError("StartupPage.onCreate(), mSwitcher==null");
            return;
        }

        imageSwitcher.setFactory(this);
        arrowSwitcher = (ImageSwitcher) findViewById(R.id.switcharrow);
        arrowSwitcher.setFactory(this);

        switchButton = (Button) findViewById(R.id.swtichbutton);
        switchButton.setOnClickListener(new StartupPageNextListener(this));

        View rootview = findViewById(R.id.rootview);
        gestureDetector = new GestureDetector(this, new StartupGestureListener(this));

        rootview.setOnTouchListener(new StartupTouchListener(this));

        imageSwitcher.setImageResource(images[currentIndex]);
        arrowSwitcher.setImageResource(arrows[currentIndex]);
        handler = new Handler();
        slideRunnable = new StartupPageAdvancer(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Removes the pending slide step so the show does not move on, or open registration,
            // while the exit dialog is up.
            this.handler.removeCallbacks(slideRunnable);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.enroll_exit));
            builder.setPositiveButton(this.getString(R.string.ok), new StartupDialogListener(this));
            builder.setNegativeButton(this.getString(R.string.cancle), new StartupDelayListener(this));
            // Dismissing the dialog with Back or a tap outside it also resumes the slides.
            builder.setOnCancelListener(new StartupDelayListener(this));
            builder.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.handler.removeCallbacks(slideRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts the wait from a full 3000 ms; onPause has already removed any
        // earlier post, so a pause and resume does not leave two steps queued.
        this.handler.postDelayed(slideRunnable, 3000);
    }

}
