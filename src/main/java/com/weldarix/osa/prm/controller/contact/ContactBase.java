/*
 * Holds the fields that cached contacts share: row id, lookup key, display name, phone number and
 * a sync version, each set and read through final accessors.
 */
package com.weldarix.osa.prm.controller.contact;

import com.weldarix.osa.prm.utils.StringUtils;

public class ContactBase {
    protected long rowId;
    protected String lookupKey;
    protected String displayName; // 显示名称
    protected String telNum;      // 手机号码
    private long syncVersion;

    public final long getRowId() {
	return rowId;
    }

    public final void setRowId(long rowid) {
	rowId = rowid;
    }

    public final void setLookupKey(String lookupKey) {
	this.lookupKey = lookupKey;
    }

    public final String getLookupKey() {
	return lookupKey;
    }

    public final void setSyncVersion(long syncVersion) {
	this.syncVersion = syncVersion;
    }

    public final void setDisplayName(String displayname) {
	displayName = displayname;
    }

    /**
     * Falls back to the phone number when StringUtils reports the display name as empty, so a
     * contact with name "" and number "123" is named "123".
     */
    public final String getName() {
	if (StringUtils.isEmpty(displayName))
	    return telNum;
	return displayName;
    }

    public final void setTelNum(String tel) {
	telNum = tel;
    }

    public final String getTelNum() {
	return telNum;
    }
}
