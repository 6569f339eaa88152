/*
 * Caches a contact row's views and its list position; ContactItemClickListener reads it back from
 * a tag.
 */
package com.weldarix.osa.prm.activities;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

final class ContactListViewHolder {

    ImageView icon;

    TextView title;

    TextView subtitle;

    Button button;

    int position;
}
