package com.weldarix.osa.prm;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity.removeDialog as on a phone: a managed dialog that still shows is dismissed before it is
 * forgotten (Robolectric's own ShadowActivity only forgets it). Listed in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // The dialog is looked up before super runs, because super forgets it and it could not be
        // found afterwards.
        Dialog dialog = getDialogById(id);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
