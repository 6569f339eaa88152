/*
 * Adds to the shared contact fields a match id, a server-side id, a visibility level, a checksum,
 * a portrait flag, a pinyin sort key and an in-memory photo. ContactCacheDatabase builds and
 * stores these objects, and ContactInfoComparator sorts them by pinyin. updateFrom merges fresh
 * identity data into an existing entry.
 */
package com.weldarix.osa.prm.controller.contact;

import android.graphics.Bitmap;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.StringUtils;

public final class ContactInfo extends ContactBase {
    private Bitmap photo;
    private short cuid;//匹配id
    private short serverContactId;//服务器端通讯录id
    private int show;
    private int crc;
    private boolean updatedPortrait; // 是否更新过头像？
    private String pinyin;

    public ContactInfo() {
    }

    /**
     * Leaves pinyin null; ContactCacheDatabase sets it with setPinyin right after construction.
     */
    public ContactInfo(String name, String telNum,
	                      short cuid, short serverContactId, long rowId,
	                      String lookupKey, int show, int crc, boolean updatedPortrait) {
	this.displayName = name;
	this.telNum = telNum;
	this.cuid = cuid;
	this.serverContactId = serverContactId;
	this.rowId = rowId;
	this.lookupKey = lookupKey;
	this.show = show;
	this.crc = crc;
	this.updatedPortrait = updatedPortrait;
    }

    public final void setCrc(int crc) {
	this.crc = crc;
    }

    public final void setPhoto(Bitmap photo) {
	this.photo = photo;
    }

    /**
     * Copies the identity fields from other, but keeps this name when other's name is empty and
     * never lowers show: with show 2 here and 1 in other, show stays 2. crc, the portrait flag,
     * pinyin and photo stay unchanged.
     */
    public final void updateFrom(ContactInfo other) {
	if (!StringUtils.isEmpty(other.displayName))
	    displayName = other.displayName;
	else
	    Logger.logInfo("info._displayname = null");
	telNum = other.telNum;
	cuid = other.cuid;
	serverContactId = other.serverContactId;
	rowId = other.rowId;
	lookupKey = other.lookupKey;

	if (other.show > show)
	    show = other.show;
    }

    public final void setUpdatedPortrait(boolean update) {
	updatedPortrait = update;
    }

    /**
     * Maps null to "", so getPinyin returns a string for any object that went through this setter.
     */
    public final void setPinyin(String pinyin) {
	if (pinyin == null)
	    this.pinyin = "";
	else
	    this.pinyin = pinyin;
    }

    public final Bitmap getPhoto() {
	return photo;
    }

    public final short getCuid() {
	return cuid;
    }

    public final short getServerContactId() {
	return serverContactId;
    }

    /**
     * Forces show to 1 whatever its current value, unlike updateFrom, which only raises it.
     */
    public final void setShowVisible() {
	show = 1;
    }

    public final int getShow() {
	return show;
    }

    public final int getCrc() {
	return crc;
    }

    public final boolean isUpdatedPortrait() {
	return updatedPortrait;
    }

    public final String getPinyin() {
	return pinyin;
    }
}
