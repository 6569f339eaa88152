/*
 * Orders ContactInfo objects by pinyin ignoring case, then by phone number.
 */
package com.weldarix.osa.prm.controller.contact;

import com.weldarix.osa.prm.core.log.Logger;

import java.util.Comparator;

public final class ContactInfoComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
	int nRet = 0;
	ContactInfo info1 = (ContactInfo) obj1;
	ContactInfo info2 = (ContactInfo) obj2;

	// Null operands are logged: both null or only the second null gives 1, and only the first null
	// gives 0.
	if (info1 == null && info2 == null) {
	    Logger.logError("ContactInfoComparator.compare: s1 == null && s2 == null");
	    nRet = 1;
	} else if (info1 == null) {
	    Logger.logError("ContactInfoComparator.compare: s1 == null");
	    nRet = 0;
	} else if (info2 == null) {
	    Logger.logError("ContactInfoComparator.compare: s2 == null");
	    nRet = 1;
	} else {
	    // If either pinyin is null, nRet stays 0 and the phone numbers decide; equal keys such as
	    // "zhang" and "ZHANG" also fall through to them.
	    if ((info1.getPinyin() != null) && (info2.getPinyin() != null)) {
		nRet = info1.getPinyin().compareToIgnoreCase(info2.getPinyin());
	    }
	    if (nRet == 0)
		nRet = info1.getTelNum().compareTo(info2.getTelNum());
	}
	return nRet;
    }
}
