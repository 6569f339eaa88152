/*
 * Drives the upload of the device phonebook and tracks what has been sent. The sync methods load
 * contacts through ContactLoader, convert each one to a ContactInfoArgs entry, record the uploaded
 * keys and refresh a shared phonebook cache. startSync runs a SyncContactTask. handleSyncResponse
 * works through pendingRequests page by page, resending a failed page once before resetting state.
 * The cache and syncedKeys are locked here when read or changed, and the getters hand out copies.
 */
package com.weldarix.osa.prm.controller.contact;

import android.os.AsyncTask;

import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.message.ContactInfoArgs;
import com.weldarix.osa.prm.core.message.ContactMobileNoArgs;
import com.weldarix.osa.prm.core.message.PagedListArgs;
import com.weldarix.osa.prm.core.request.SyncContactRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ContactSyncManager {
    /**
     * Pages of entries still to send; the head is the page awaiting a reply and is removed when
     * its success reply arrives.
     */
    List pendingRequests;
    /**
     * Latest loaded phonebook keyed by contact key, replaced as a whole on each load and guarded
     * by its own lock.
     */
    private HashMap phonebookCache;
    UploadContactsCache syncSender;
    HashSet syncedKeys;// 成功上传到服务器的通讯录
    boolean syncing;//是否处于正在同步通讯录的状态。
    private SyncContactTask syncTask;

    public ContactSyncManager() {
	syncSender = new UploadContactsCache(PrmService.getInstance());
	pendingRequests = new ArrayList(5);
	phonebookCache = new HashMap(50);
	syncedKeys = new HashSet(20);
    }

    //把contact转换成ContactInfoArgs
    private static ContactInfoArgs buildSyncEntry(Contact c) {
	// Each entry carries the row id as a string, a zero short, the name, and a single
	// ContactMobileNoArgs holding telNum, which handleSyncResponse later reads back as the first
	// entry.
	ArrayList mobileNumbers = new ArrayList(1);
	mobileNumbers.add(new ContactMobileNoArgs((short) 0, c.getTelNum()));
	ContactInfoArgs entry = new ContactInfoArgs(
	                                                   String.valueOf(c.getRowId()),
	                                                   (short) 0,
	                                                   c.getName(),
	                                                   mobileNumbers);
	return entry;
    }

    //初始上传联系人
    final ArrayList syncAllPhonebook(HashSet syncedKeys) {
	Logger.logInfo("SyncContactManager.SyncAllPhonebook()");
	ArrayList syncEntries = null;
	HashMap contacts = new HashMap(50);
	try {
	    // Full sync uses only the high-frequency set; if that load returns false, syncEntries
	    // stays null.
	    if (new ContactLoader(PrmService.getInstance()).loadHighFrequency(contacts)) {
		syncEntries = new ArrayList();
		Logger.logInfo("--------------SyncAllPhonebook--------------");
		String key;
		Contact contact;
		for (Iterator i = contacts.keySet().iterator(); i.hasNext(); ) {
		    key = (String) i.next();
		    contact = (Contact) contacts.get(key);
		    ContactInfoArgs entry = buildSyncEntry(contact);
		    syncEntries.add(entry);
		    // Adds to the caller's set, so a key is recorded before any server reply arrives.
		    syncedKeys.add(key);
		    Logger.logInfo((contact.getName() + " : ") + contact.getTelNum());
		}
		Logger.logInfo("--------------------------------------------");
		// A full-sync task starts only when at least one contact was loaded.
		if (contacts.size() != 0)
		    startSync(true);
	    }
	} catch (Exception e) {
	    Logger.logError("SyncAllPhonebook error");
	}
	// Runs even after a failed load or an exception, so the cache then holds whatever partial or
	// empty map was loaded.
	synchronized (phonebookCache) {
	    phonebookCache.clear();
	    phonebookCache.putAll(contacts);
	}
	return syncEntries;
    }

    //上传增量通讯录
    ArrayList syncAddedPhonebook(HashSet knownKeys) {
	Logger.logInfo("SyncContactManager.SyncAddedPhonebook()");
	HashMap contacts = new HashMap(50);
	// Loads every contact and returns entries only for keys missing from knownKeys, adding them to
	// that set. For example, knownKeys {a,b} with contacts {a,b,c} yields one entry for c and
	// leaves knownKeys {a,b,c}. Returns null when loading fails or nothing is new.
	if (new ContactLoader(PrmService.getInstance()).loadAll(contacts)) {
	    if (!knownKeys.containsAll(contacts.keySet())) {
		ArrayList syncEntries = new ArrayList();

		Logger.logInfo("--------------SyncAddPhonebook--------------");

		for (Iterator i = contacts.keySet().iterator(); i.hasNext(); ) {
		    String s = (String) i.next();

		    if (!knownKeys.contains(s)) {
			Contact contact = (Contact) contacts.get(s);
			ContactInfoArgs args = buildSyncEntry(contact);
			syncEntries.add(args);
			knownKeys.add(s);
			Logger.logInfo((contact.getName() + " : ")
			                       + contact.getTelNum() + " , " + contact.getRowId());
		    }
		}
		Logger.logInfo("--------------------------------------------");
		synchronized (phonebookCache) {
		    phonebookCache.clear();
		    phonebookCache.putAll(contacts);
		}
		return syncEntries;
	    }
	    Logger.logInfo("not sync");
	}
	// The cache is refreshed on the no-change and failed-load paths too.
	synchronized (phonebookCache) {
	    phonebookCache.clear();
	    phonebookCache.putAll(contacts);
	}
	return null;
    }

    //返回通讯录缓存的拷贝
    public final HashMap getPhonebookCache() {
	HashMap cacheCopy;
	synchronized (phonebookCache) {
	    // Shallow copy taken under the lock, so callers can iterate it without holding the lock.
	    cacheCopy = new HashMap(phonebookCache);
	}
	return cacheCopy;
    }
    //开始同步
    public final void startSync(boolean fullsync) {
	// An AsyncTask instance can execute only once, so a finished or cancelled task is replaced by
	// a new one before execute.
	if (syncTask == null)
	    syncTask = new SyncContactTask(this);

	// A running task is left alone unless it is cancelled; syncing is set true only on this
	// branch.
	if (syncTask.getStatus() == AsyncTask.Status.RUNNING) {
	    syncing = true;
	    Logger.logInfo("startSync::_task.getStatus() = RUNNING");
	    if (syncTask.isCancelled()) {
		Logger.logInfo("startSync::_task.getStatus() = Cancle");
		syncTask = new SyncContactTask(this);
		syncTask.execute(new Boolean[] { Boolean.valueOf(fullsync) });
	    }

	} else if (syncTask.getStatus() == AsyncTask.Status.FINISHED) {
	    Logger.logInfo("startSync::_task.getStatus() = FINISHED");
	    syncTask = new SyncContactTask(this);
	    syncTask.execute(new Boolean[] { Boolean.valueOf(fullsync) });
	} else {
	    // A task that has not started yet is executed as it is.
	    Logger.logInfo("startSync::_task.getStatus() = else");
	    syncTask.execute(new Boolean[] { Boolean.valueOf(fullsync) });
	}
    }

    //处理上传通讯录回复的PRM消息
    public final boolean handleSyncResponse(SyncContactRequest rsp) {
	Logger.logInfo("SyncContactManager.handleResponse()");
	int errorCode = rsp.getErrorCode();
	//如果正常回复
	if (errorCode == 0) {
	    // On success the reply's items come from its extra, which is the PagedListArgs that was
	    // sent.
	    if (rsp.getContacts() == null) {
		Logger.logException("SyncContact : rsp.getSyncResult() null");
		return false;
	    }
	    Logger.logInfo("response is success, contact version = " + rsp.getContactCount());
	    PagedListArgs pListArgs = (PagedListArgs) rsp.getExtra();
	    if ((pListArgs.getItems() != null)
	                && (!pListArgs.getItems().isEmpty())) {
		ArrayList list = new ArrayList(100);
		for (Iterator iterator = pListArgs.getItems().iterator(); iterator.hasNext(); ) {
		    ContactInfoArgs entry = (ContactInfoArgs) iterator.next();
		    // Only the first mobile number of each entry goes into the upload cache.
		    String s = ((ContactMobileNoArgs) entry.getEntries().get(0)).getMobileNo();
		    list.add(s);
		}
		syncSender.writeCache(list);
		// Example: with pages [p1, p2] pending, the reply for p1 removes it and leaves [p2], which
		// is then sent with the server's contact count and the account's schema version.
		if (!pendingRequests.isEmpty()) {
		    pendingRequests.remove(0);
		} else {
		    Logger.logError("synccontact handleResponse is error!");
		}
		if (pendingRequests.isEmpty()) {
		    return true;
		}
		int schemaVersion = PrmService.getInstance().getAccountManager().getAccountCache().getSchemaVersion();
		PagedListArgs nextPage = new PagedListArgs(
		                                               rsp.getContactCount(),
		                                               schemaVersion,
		                                               (ArrayList) pendingRequests.get(0));
		PrmEngine.getInstance().syncContactList(nextPage);
	    }
	    // A success reply with no items returns true without advancing the queue.
	    return true;
	} else {
	    //否则
	    // A little trick: get the status of the request by looking at the Extra of the Response ^_^
	    Logger.logError("SyncContact is error status = " + errorCode);
	    // The status on the sent page counts attempts: at 0 the page is marked sent and resent
	    // unchanged.
	    PagedListArgs pListArgs = (PagedListArgs) rsp.getExtra();
	    //如果是第0次请求失败，则重发
	    if (pListArgs.getStatus() == 0) {
		Logger.logInfo("SyncContact is error ： resend 1");
		pListArgs.markSent();
		PrmEngine.getInstance().syncContactList(pListArgs);
		return true;
	    }
	    //如果是第1次的上传失败,则清除通讯录缓存
	    if (pListArgs.getStatus() == 1) {
		// After a second failure, all pending pages are dropped, the task is cancelled and the
		// synced keys are cleared; any higher status just returns false.
		Logger.logInfo("SyncContact is error ： resend 2");
		pendingRequests.clear();
		if (syncTask != null)
		    syncTask.cancel(true);
		syncing = false;
		synchronized (syncedKeys) {
		    syncedKeys.clear();
		}
		return true;
	    } else {
		//如果是超过2次，则放弃上传
		Logger.logError("SyncContact is error : send out of range");
	    }
	}
	return false;
    }

    //返回已上传号码集合的拷贝
    public final HashSet getSyncedKeys() {
	// Copy taken under the lock.
	synchronized (syncedKeys) {
	    return new HashSet(syncedKeys);
	}
    }

    //清除同步状态和上传缓存
    public final void clear() {
	// Resets the same state as a second failed send and also clears the upload cache through
	// syncSender.
	Logger.logInfo("SyncContactManager::clear");
	pendingRequests.clear();
	if (syncTask != null)
	    syncTask.cancel(true);
	syncing = false;
	synchronized (syncedKeys) {
	    syncedKeys.clear();
	}
	syncSender.clear(PrmService.getInstance());
    }
}
