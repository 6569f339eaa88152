/*
 * Starts enrollment from the registration form: hides the soft keyboard, shows dialog 0, and
 * passes the phone and verification input texts to the enroll manager.
 */
package com.weldarix.osa.prm.activities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class RegisterClickListener implements View.OnClickListener {

    private RegisterActivity activity;

    RegisterClickListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        // close software keyboard
        InputMethodManager imm =
                (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token covers the whole window, so the keyboard closes whichever field
        // had focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
                .getWindowToken(), 0);

        activity.showDialog(0);

        activity.service.getEnrollManager().enroll(activity.phoneInput.getText().toString(),
                activity.verifyInput.getText().toString());
    }
}
