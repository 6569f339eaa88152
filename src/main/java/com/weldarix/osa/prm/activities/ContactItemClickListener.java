/*
 * Opens the detail screen for a tapped contact row, passing the contact's cuid as an extra.
 */
package com.weldarix.osa.prm.activities;

import android.content.Intent;
import android.view.View;

import com.weldarix.osa.prm.controller.contact.ContactInfo;

final class ContactItemClickListener implements View.OnClickListener {

    private ContactListAdapter adapter;

    ContactItemClickListener(ContactListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The holder is the tag of the clicked view's parent, not of the view itself, and its
        // position field decides which item is opened.
        ContactListViewHolder holder = (ContactListViewHolder) ((View)v.getParent()).getTag();
        int position = holder.position;
        ContactInfo itemSelected = (ContactInfo) this.adapter.items.get(position);

        Intent detailIntent = new Intent(this.adapter.context, ContactDetailActivity.class);
        detailIntent.putExtra("cuid", itemSelected.getCuid());
        this.adapter.context.startActivity(detailIntent);
    }
}
