/*
 * Inflates the invite layout into this row and sends clicks on its session button to a
 * SessionButtonClickListener.
 */
package com.weldarix.osa.prm.activities.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.weldarix.osa.prm.activities.R;

public final class InviteView extends LinearLayout {
	Context context;

	public InviteView(Context context_) {
		super(context_);
		this.context = context_;
		LayoutInflater inflater = LayoutInflater.from(context_);
		this.addView(inflater.inflate(R.layout.invite, null));

		// The lookup works only because the inflated layout was added just before; the id must
		// exist in that layout.
		ImageButton buttonSession = (ImageButton) this.findViewById(R.id.dh_bottom_button_session);
		buttonSession.setOnClickListener(new SessionButtonClickListener(this));
	}

}
