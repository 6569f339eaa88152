/*
 * Returns the tapped emoticon to the caller: the text at the same index in
 * EmoticonNames.smileyTexts is put as the emoticon extra on the dialog's intent, which is set as
 * an OK result before the dialog finishes.
 */
package com.weldarix.osa.prm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class EmoticonItemClickListener implements AdapterView.OnItemClickListener {

    private EmoticonDialog dialog;

    EmoticonItemClickListener(EmoticonDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        String emoticon = EmoticonNames.smileyTexts[position];
        Intent intent = this.dialog.getIntent();
        Bundle extras = intent.getExtras();
        // Existing extras are kept and the new key is added to them; a new bundle is used only
        // when the intent has none.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("emoticon", emoticon);
        intent.putExtras(extras);
        this.dialog.setResult(Activity.RESULT_OK, intent);
        this.dialog.finish();
    }

}
