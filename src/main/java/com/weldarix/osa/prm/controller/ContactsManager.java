/*
 * Keeps the in-memory contact roster in three structures: a map by cuid, a map by phone number,
 * and a sorted list of contacts to display, which callbacks and the session manager are told
 * about. loadBuddyList fills all three from the cache database. Active SyncContact notifies merge
 * server entries with the phone book cache of ContactSyncManager, queue portrait downloads on
 * PortraitManager, and write new and changed rows back to the database. startSync begins a full or
 * incremental sync, and the incremental one also watches the system contacts provider.
 * clearContactCache empties everything and stops that watch.
 */
package com.weldarix.osa.prm.controller;

import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.ContactsContract;

import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.callback.ContactsCallback;
import com.weldarix.osa.prm.controller.contact.Contact;
import com.weldarix.osa.prm.controller.contact.ContactCacheDatabase;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.controller.contact.ContactInfoComparator;
import com.weldarix.osa.prm.controller.contact.ContactSyncManager;
import com.weldarix.osa.prm.controller.contact.PortraitManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.message.ContactInfoArgs;
import com.weldarix.osa.prm.core.message.ContactMobileNoArgs;
import com.weldarix.osa.prm.core.notify.SyncContactNotify;
import com.weldarix.osa.prm.core.request.PortraitRequest;
import com.weldarix.osa.prm.core.request.SyncContactRequest;
import com.weldarix.osa.prm.utils.PhoneNumber;
import com.weldarix.osa.prm.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class ContactsManager extends CallbackManager {
	
	boolean syncEnabled = false;
	private ContactCacheDatabase contactsDb = new ContactCacheDatabase(PrmService.getInstance());
	/**
	 * Holds every known contact, shown or hidden. findById boxes its short argument to Short, so
	 * entries only match when they were stored under the same boxed type.
	 */
	private HashMap contactsById = new HashMap(10);
	/**
	 * A later contact with the same number replaces the earlier one here.
	 */
	private HashMap contactsByTel = new HashMap(10);
	/**
	 * Display list, re-sorted with ContactInfoComparator after each load or sync batch.
	 */
	private ArrayList contactList = new ArrayList(50);
	private PortraitManager portraitLoader = new PortraitManager();
	ContactSyncManager contactsSyncer = new ContactSyncManager();
	/**
	 * Created on the first incremental sync and kept after unregistering, so later syncs register
	 * the same instance again.
	 */
	private ContentObserver contentObserver;

	/**
	 * Returns null when the number is unknown.
	 */
	public final ContactInfo findByTel(String tel) {
		return (ContactInfo) contactsByTel.get(tel);
	}

	public final ContactInfo findById(short cuid) {
		return (ContactInfo) contactsById.get(cuid);
	}

	/**
	 * Forces a fresh download by marking the contact visible, zeroing its crc and flagging it as
	 * updated before queueing it on the portrait loader.
	 */
	public final void refreshPortrait(ContactInfo contact) {
		contact.setShowVisible();
		contact.setCrc(0);
		contact.setUpdatedPortrait(true);
		portraitLoader.enqueue(contact);
	}

	@Override
	public final void onMessage(Object o) {
		BaseMessage msg = (BaseMessage) o;

		switch (msg.getKind()) {
		case GetPortrait:
			PortraitRequest request = (PortraitRequest) msg;

			portraitLoader.handleDownload(request);
			break;

		case SyncContact: {
			if (msg.isActive()) {
				SyncContactNotify notify = (SyncContactNotify) msg;

				Logger.logInfo("-----------SyncContact notify----------");
				Logger.logInfo("notify contact version = "
						+ notify.getContactList().getPage());
				Logger.logInfo("contact notify count = "
						+ (notify.getContactList().getItems().size()));

				ArrayList notifycontacts;
				ContactInfo contact;
				HashMap phoneBook;
				HashSet syncedKeys;
				boolean showContact;

				notifycontacts = notify.getContactList().getItems();
				if ((notifycontacts != null) && (!notifycontacts.isEmpty())) {
					phoneBook = contactsSyncer.getPhonebookCache();
					syncedKeys = contactsSyncer.getSyncedKeys();
					Contact phoneContact;
					ArrayList newContacts = new ArrayList(20);
					ArrayList updatedContacts = new ArrayList(20);

					for (Iterator contactIter = notifycontacts.iterator(); contactIter
							.hasNext();) {
						ContactInfoArgs contactInfo = (ContactInfoArgs) contactIter
								.next();
						// Only the first entry of each item is read, and its mobile number is the
						// key into the phone book cache and the synced keys.
						ContactMobileNoArgs mobilenoInfo = (ContactMobileNoArgs) contactInfo
								.getEntries().get(0);
						phoneContact = (Contact) phoneBook.get(mobilenoInfo
								.getMobileNo());
						// A contact gets show 2, with the phone book name, row id and lookup key,
						// only when its number is both synced and in the phone book cache. For
						// example, a number in the cache but not among the synced keys falls to
						// the alias branch with show 0, row id 0 and lookup key "0".
						if (syncedKeys.contains(mobilenoInfo.getMobileNo())
								&& phoneContact != null) {
							showContact = true;// 如果有手机通讯录对应的记录，则显示联系人
							contact = new ContactInfo(
									phoneContact.getName(),
									mobilenoInfo.getMobileNo(),
									mobilenoInfo.getCuid(),
									contactInfo.getCuid(),
									phoneContact.getRowId(),
									phoneContact.getLookupKey(),
									showContact ? 2 : 0,
									contactInfo.getLastIndex(), false);

							Logger.logInfo("contact tel = " + contact.getTelNum() + " displayname = " + phoneContact.getName() + " isshow = " + contact.getShow() + " crc= " + contact.getCrc() + " cuid= " + (int) contact.getCuid());
						} else {
							contact = new ContactInfo(
									contactInfo.getAlias(),
									mobilenoInfo.getMobileNo(),
									mobilenoInfo.getCuid(),
									contactInfo.getCuid(),
									0L,
									"0",
									0,
									contactInfo.getLastIndex(), false);
							String displayname = contactInfo.getAlias() == null? "" : contactInfo.getAlias();
							Logger.logInfo("contact tel = " + contact.getTelNum() + " displayname = " + displayname + " isshow = " + contact.getShow() + " crc= " + contact.getCrc() + " cuid= " + (int) contact.getCuid());
						}

						// For a new cuid, only shown contacts join the display list, and a nonzero
						// crc is reset to 0 and queued. Every new contact gets the default icon
						// and goes into both maps.
						if (!contactsById.containsKey(mobilenoInfo.getCuid())) {
							if (contact.getShow() > 0) {
								contactList.add(contact);
								if(contact.getCrc() != 0) {
									contact.setCrc(0);
									contact.setUpdatedPortrait(true);
									portraitLoader.enqueue(contact);
								}
							}
							
							// set the default icon to the contact before downloading portrait
							contact.setPhoto(BitmapFactory.decodeResource(PrmService.getInstance().getResources(), R.drawable.default_icon));
							newContacts.add(contact);
							contactsById.put(contact.getCuid(), contact);
							contactsByTel.put(contact.getTelNum(), contact);
						} else {
							// The stored object is kept so the references in the maps and list
							// stay the same. For example, if the old show is 0 with crc 5 and the
							// new show is 2, the old contact is listed, its crc becomes 0 and it
							// is queued. The flag set there then keeps the crc check below from
							// queueing it twice.
							ContactInfo oldContact = (ContactInfo) contactsById.get(mobilenoInfo.getCuid());
							
							if (contact.getShow() == 2 && oldContact.getShow() < 2) {
								contactList.add(oldContact);
							}
							if(contact.getShow() == 2 && oldContact.getShow() == 0 && oldContact.getCrc() != 0) {
								oldContact.setCrc(0);
								oldContact.setUpdatedPortrait(true);
								portraitLoader.enqueue(oldContact);
							}
							
							// Queues a portrait when the crc changed, no download is pending, and
							// the contact is not hidden both before and after.
							if (contact.getCrc() != oldContact.getCrc() && !oldContact.isUpdatedPortrait() && !(contact.getShow() == 0 && oldContact.getShow() == 0)) {
								oldContact.setUpdatedPortrait(true);
								portraitLoader.enqueue(oldContact);
							}

							oldContact.updateFrom(contact);
							updatedContacts.add(oldContact);
							// Rebinding to the stored object makes the pinyin below land on the
							// contact held in the maps.
							contact = oldContact;
						}
						
						// generate the pinyin for each contact
						PinyinUtils.getInstance();
						// Joins the pinyin of each token in order. An empty token list leaves any
						// existing pinyin as it was.
						ArrayList tokens = PinyinUtils.getTokens(contact.getName());
						if(!tokens.isEmpty()) {
							String pinyin = "";
							for(Iterator tokenIter = tokens.iterator(); tokenIter.hasNext();) {
								 PhoneNumber phonenumber = (PhoneNumber)tokenIter.next();
								 pinyin = pinyin + phonenumber.pinyin;
							}
							contact.setPinyin(pinyin);
						}
					}

					Logger.logInfo("---------------------------------------");

					// refresh UI contact list
					Collections.sort(contactList, new ContactInfoComparator());
					notifyListChanged();
					contactsDb.writeContacts(newContacts);
					contactsDb.updateContacts(updatedContacts);
				}
				else {
					// start download portraits
					portraitLoader.downloadNext();
				}

				// The notify's page is saved as the contact version whether or not it carried
				// items.
				PrmService.getInstance().getAccountManager()
						.getAccountCache().setContactVersion(
								notify.getContactList().getPage());
				PrmService.getInstance().getAccountManager().saveAccount();
				break;
			}

			SyncContactRequest syncReq = (SyncContactRequest) msg;
			contactsSyncer.handleSyncResponse(syncReq);
		}
		}
	}

	/**
	 * A full sync also rebuilds the portrait queue from the current list. An incremental sync
	 * registers the observer on Contacts.CONTENT_URI, including descendant URIs.
	 */
	public final void startSync(boolean fullsync) {
		Logger.logInfo("ContactsManager.StartSync(" + fullsync + ")");

		if (fullsync) {
			contactsSyncer.startSync(true);
			portraitLoader.rebuildQueue(contactList);

		} else {
			contactsSyncer.startSync(false);

			if (contentObserver == null) {
				contentObserver = new ContactObserver(this, new Handler());
			}

			PrmService
					.getInstance()
					.getApplicationContext()
					.getContentResolver()
					.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
							contentObserver);
		}
	}

	public final ArrayList getContactList() {
		return contactList;
	}

	/**
	 * Tells callbacks, the session manager, then the database about one changed contact.
	 */
	public final void onContactUpdated(ContactInfo contact) {
		Iterator it = callbacks.iterator();
		ContactsCallback contactsCallback = null;
		while (it.hasNext()) {
			contactsCallback = (ContactsCallback) it.next();
			contactsCallback.onContactsChanged();
		}

		PrmService.getInstance().getSessionManager().onContactSync(contact);
		contactsDb.updateContact(contact);
	}

	/**
	 * Both maps get every cached contact, but entries with show below 2 are removed from the list.
	 * The loop runs backwards so that remove(i) never shifts an entry that has not been visited
	 * yet. The portrait loader is started with the list as loaded, before that filtering.
	 */
	public final void loadBuddyList() {
		contactsById.clear();
		contactList.clear();
		contactsByTel.clear();

		contactsDb.loadContacts(contactList);
		portraitLoader.start(contactList);

		Logger.logInfo("ContactsManager.loadBuddyList. loaded, _contactsList.size()="
						+ contactList.size());

		for (int i = contactList.size() - 1; i >= 0; i--) {
			ContactInfo cinfo = (ContactInfo) contactList.get(i);

			contactsById.put(cinfo.getCuid(), cinfo);
			contactsByTel.put(cinfo.getTelNum(), cinfo);

			if (cinfo.getShow() < 2) {
				contactList.remove(i);
			}
		}
		
		Collections.sort(contactList, new ContactInfoComparator());
	}

	public final void clearContactCache() {
		Logger.logInfo("ContactsManager.clearContactCache()");
		contactsById.clear();
		contactList.clear();
		contactsByTel.clear();
		contactsSyncer.clear();
		portraitLoader.clear();

		// The observer exists only after an incremental sync has run.
		if (contentObserver != null) {
			PrmService.getInstance().getApplicationContext()
					.getContentResolver()
					.unregisterContentObserver(contentObserver);
		}

		contactsDb.clearContacts(PrmService.getInstance());
	}

	/**
	 * Used after any change to the list; the session manager refreshes its session info after
	 * callbacks run.
	 */
	public final void notifyListChanged() {
		Iterator it = callbacks.iterator();
		ContactsCallback contactsCallback = null;
		while (it.hasNext()) {
			contactsCallback = (ContactsCallback) it.next();
			contactsCallback.onContactsChanged();
		}

		PrmService.getInstance().getSessionManager().updateSessionListInfo();
	}
}
