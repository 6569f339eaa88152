package com.weldarix.osa.prm.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldarix.osa.prm.controller.contact.ContactInfo;

import java.util.ArrayList;

/** The ContactListAdapter class is used for displaying contact items in the contact list page. */
public final class ContactListAdapter extends BaseAdapter {
	
	/** The contact items. */
	ArrayList items;
	
	/** The layout inflater. */
	private LayoutInflater inflater;

	/** The context. */
	Context context;

	/**
	 * Instantiates a new contact list adapter.
	 * 
	 * @param cxt
	 *            the context
	 * @param items
	 *            the items
	 */
	public ContactListAdapter(Context cxt, ArrayList items) {
		this.items = items;
		this.inflater = LayoutInflater.from(cxt);
		context = cxt;
	}

	/** {@inheritDoc} */
	public final int getCount() {
		// A null list reads as empty.
		return this.items != null ? this.items.size() : 0;
	}

	/** {@inheritDoc} */
	public final Object getItem(int position) {
		// getView does not check for null like this does; it calls items.get directly.
		return this.items != null ? this.items.get(position) : null;
	}

	/** {@inheritDoc} */
	public final long getItemId(int position) {
		return position;
	}

	/** {@inheritDoc} */
	public final View getView(int position, View convertView, ViewGroup parent) {

		ContactListViewHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			// Inflating with no parent lets the item layout keep its own size settings.
			rowView = inflater.inflate(R.layout.contact_item, null);
			holder = new ContactListViewHolder();
			rowView.setTag(holder);
			holder.icon = (ImageView) rowView.findViewById(R.id.hy_tab_list_item_left_img);
			holder.title = (TextView) rowView.findViewById(R.id.hy_tab_list_item_name);
			holder.subtitle = (TextView) rowView.findViewById(R.id.hy_tab_list_item_xxid);
			holder.button = (Button) rowView.findViewById(R.id.contactitem_btn);
			// Position is set on both new and reused views, so the button listener reads the
			// current row.
			holder.position = position;
			holder.button.setOnClickListener(new ContactItemClickListener(this));

		} else {
			holder = (ContactListViewHolder) rowView.getTag();
			holder.position = position;
		}

		ContactInfo contact = (ContactInfo)items.get(position);
		if (contact != null) {
			holder.title.setText(contact.getName());
			holder.subtitle.setText(contact.getTelNum());
			// A contact without a photo gets the default icon, so a reused view drops the old one.
			if (contact.getPhoto() != null)
				holder.icon.setImageBitmap(contact.getPhoto());
			else
				holder.icon.setImageResource(R.drawable.default_icon);
		}
		return rowView;
	}

}
