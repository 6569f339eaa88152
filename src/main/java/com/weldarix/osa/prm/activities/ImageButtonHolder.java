/*
 * Pairs an image button with the drawable it showed when wrapped and the fixed contact_btn_text_hl
 * highlight resource, so both the highlight and the original picture are at hand.
 */
package com.weldarix.osa.prm.activities;

import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

final class ImageButtonHolder {
    private ActivityBase hostActivity;
    int highlightResId;
    ImageButton button;
    Drawable defaultDrawable;

    public ImageButtonHolder(ActivityBase base, ImageButton imageButton) {
        this.button = null;
        this.defaultDrawable = null;
        this.hostActivity = base;
        this.highlightResId = R.drawable.contact_btn_text_hl;
        this.defaultDrawable = imageButton.getDrawable();
        this.button = imageButton;
    }
}
