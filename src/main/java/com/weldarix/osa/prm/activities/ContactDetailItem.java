/*
 * Holds one title and info pair from a contact's details and copies it into a map under the keys
 * contact_detail_item_title and contact_detail_item_info; the activity field is not read.
 */
package com.weldarix.osa.prm.activities;

import java.util.HashMap;

final class ContactDetailItem {
	public String title;
	public String info;
	private ContactDetailActivity activity;

	private ContactDetailItem(ContactDetailActivity contactDetailActivity, byte ignore) {
		this.activity = contactDetailActivity;
	}

	ContactDetailItem(ContactDetailActivity contactDetailActivity) {
		this(contactDetailActivity, (byte) 0);
	}

	public final HashMap toMap() {
		HashMap detailMap = new HashMap();
		detailMap.put("contact_detail_item_title", title);
		detailMap.put("contact_detail_item_info", info);
		return detailMap;
	}
}
