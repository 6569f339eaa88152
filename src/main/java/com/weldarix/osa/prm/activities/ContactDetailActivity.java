/*
 * Shows one contact's details. init reads the "cuid" extra, finds the contact through the buddy
 * manager, loads its phone and email entries with ContactLoader, and fills in the name, number,
 * optional avatar and a detail list built by buildDetailItems. Without a cuid extra the detail
 * views stay unfilled and only the chat button is set up, and an unknown cuid closes the screen.
 * The decoded avatar is kept in a field so onDestroy can recycle it.
 */
package com.weldarix.osa.prm.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.weldarix.osa.prm.activities.controls.LinearLayoutForListView;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.contact.Contact;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.controller.contact.ContactLoader;
import com.weldarix.osa.prm.controller.contact.StringPair;
import com.weldarix.osa.prm.controller.contact.ValuePair;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;

public class ContactDetailActivity extends ActivityBase {

	short contactCuid = 0;
	private ContactInfo contact = null;
	private Contact contactDetail = null;

	private Bitmap avatarBitmap = null;
	private String titleKey = "contact_detail_item_title";
	private String infoKey = "contact_detail_item_info";

	String selectedNumber = null;
	/**
	 * Shared dialog listener built with this activity, alongside selectedNumber.
	 */
	DialogInterface.OnClickListener dialogClickListener = new ContactCallSmsDialogListener(this);

	@Override
	public final void init() {
		super.init();

		contactCuid = 0;
		Bundle extras = getIntent().getExtras();

		if (extras != null && extras.containsKey("cuid")) {

			contactCuid = extras.getShort("cuid");
			contact = prmService.getBuddyManager().findById(
					contactCuid);
			Logger.logInfo("ContactsManager.ViewContact()");
			// A contact that is no longer known (deleted meanwhile) has nothing to show.
			if (contact == null) {
				finish();
				return;
			}
			ContactLoader contactLoader = new ContactLoader(PrmService.getInstance());
			contactDetail = contactLoader.loadContact(contact.getRowId(), contact.getLookupKey());
			// if have photo
			if (contact.getPhoto() != null) {

				ImageView contactAvatar = (ImageView) this.findViewById(R.id.contactdetail_content_head_default_line);

				// The portrait file is named by the cuid inside the portrait folder: for cuid 12
				// the path is the folder path followed by "12".
				String photoPath = FileManager.getPortraitFolderPath() + contact.getCuid();
				if (FileManager.fileExists(photoPath)) {
					// Two-pass decode: the first pass reads only the bounds,
					// Utility.calculateInSampleSize turns them and 36100 into a sample size, and
					// the second pass decodes the scaled bitmap. An OutOfMemoryError just leaves
					// the default avatar.
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(photoPath, options);
					options.inSampleSize = Utility.calculateInSampleSize(options, 36100);
					options.inJustDecodeBounds = false;
					try {
						avatarBitmap = BitmapFactory.decodeFile(photoPath, options);
						if (avatarBitmap != null) {
							contactAvatar.setImageDrawable(new BitmapDrawable(
									avatarBitmap));
						} else {
							Logger.logInfo("BitmapFactory.decodeFile error");
						}
					} catch (OutOfMemoryError e) {
						// 图片过大，直接不显示
					}
				}				
			}
			TextView nameView = (TextView) findViewById(R.id.contactdetail_contact_name);
			nameView.setText(contact.getName());
			TextView telnumView = (TextView) findViewById(R.id.contactdetail_contact_phone);
			telnumView.setText(contact.getTelNum());

			LinearLayoutForListView listView = (LinearLayoutForListView) this
					.findViewById(R.id.contactdetail_detaillist);
			listView.setClickListener(new ContactDetailItemClickListener(this));

			listView.setOnTouchListener(new ContactItemTouchListener(this));
			
			// Each row map's titleKey and infoKey values fill the title and info text views, in
			// that order.
			SimpleAdapter adapter = new SimpleAdapter(this, buildDetailItems(),
					R.layout.contact_detail_item, new String[] { titleKey,
							infoKey }, new int[] {
							R.id.contact_detail_item_title,
							R.id.contact_detail_item_info });
			listView.setAdapter(adapter);
		}
		// Set up whether or not a contact was found, so the chat button works even without a cuid
		// extra.
		ImageButton b = (ImageButton) findViewById(R.id.contactdetail_btn_text);
		setupButton(b);
		b.setOnClickListener(new OpenChatListener(this));
	}

	/**
	 * Phones come first, then emails. Each pair's second value becomes the title and its first
	 * value the info. With no loaded detail, or empty lists, an empty list is returned.
	 */
	private ArrayList buildDetailItems() {
		ArrayList items = new ArrayList(4);

		if (contactDetail != null) {

			if (contactDetail.getPhones() != null
					&& contactDetail.getPhones().size() > 0) {
				ArrayList phoneList = contactDetail.getPhones();

				for (Object item : phoneList) {
					StringPair pair = (StringPair) item;
					ContactDetailItem detail = new ContactDetailItem(this);
					detail.title = pair.second;
					detail.info = pair.first;
					items.add(detail.toMap());
				}
			}
			if (contactDetail.getEmails() != null
					&& contactDetail.getEmails().size() > 0) {
				ArrayList emailList = contactDetail.getEmails();
				for (Object item : emailList) {
					ValuePair pair = (ValuePair) item;
					ContactDetailItem detail = new ContactDetailItem(this);
					detail.title = pair.second;
					detail.info = pair.first;
					items.add(detail.toMap());
				}
			}
		}

		return items;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contact_detail);
	}

	/**
	 * The bitmap is recycled only if decoding produced one and it has not already been recycled.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
			avatarBitmap.recycle();
		}
	}

}
