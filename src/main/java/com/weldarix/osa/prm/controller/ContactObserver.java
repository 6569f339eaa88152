/*
 * Merges bursts of content changes into one delayed contact sync. The first change sets the
 * ContactsManager's syncEnabled flag and posts a ContactSyncTask ten seconds later. Changes that
 * arrive while the flag is set post nothing more.
 */
package com.weldarix.osa.prm.controller;

import android.database.ContentObserver;
import android.os.Handler;

import com.weldarix.osa.prm.core.log.Logger;

final class ContactObserver extends ContentObserver
{

    final ContactsManager registerer;
    public final void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        Logger.logInfo((new StringBuilder("StartRegisterContact Contact onChange selfChange ")).append(selfChange).toString());
        if(!registerer.syncEnabled)
        {
            registerer.syncEnabled = true;
            Logger.logInfo("StartRegisterContact Contact onChange start time");
            (new Handler()).postDelayed(new ContactSyncTask(this), 10000L);
        }
    }
    ContactObserver(ContactsManager registerer, Handler handler)
    {
        super(handler);
        this.registerer = registerer;
    }
  
}
