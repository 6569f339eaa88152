/*
 * Re-evaluates the enroll button after each edit by calling RegisterActivity.updateEnrollButton;
 * the before and during callbacks are left empty.
 */
package com.weldarix.osa.prm.activities;

import android.text.Editable;
import android.text.TextWatcher;

final class RegisterTextWatcher implements TextWatcher {

    private RegisterActivity activity;

    RegisterTextWatcher(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after the edit is applied, so the check sees the final field contents.
        RegisterActivity.updateEnrollButton(activity);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
