/*
 * Holds a group's name, member list, contact id list and announcement text, plus a selected flag
 * that the caller toggles. The only processing is in the constructor, which strips a leading "d="
 * from the announcement.
 */
package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.model.ClientType;
import com.weldarix.osa.prm.utils.ToStringStyle;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.StringUtils;

import java.util.ArrayList;

/**
 * 群参数
 */
public final class GroupArgs {

    // 平台
    private byte version =
            (PrmEngine.getInstance().getPlatform() == ClientType.OAndroid ? (byte) 1 : (byte) 0x80);
    // 是否选定的
    private boolean selected;
    // 群名称
    private String name;
    // 群成员手机号列表
    private ArrayList members;
    // 联系人id列表
    private ArrayList contacts;
    // 群个性签名（公告）
    private String data;

    /**
     * Both lists are kept by reference as passed. Only a leading "d=" is removed: "d=hello"
     * becomes "hello" and "d=" becomes "", while "xd=1", "" or null are kept as given.
     */
    public GroupArgs(String name, ArrayList members, ArrayList contacts, String data) {
        this.name = name;
        this.members = members;
        this.contacts = contacts;
        this.data = data;
        if (!StringUtils.isEmpty(data) && data.startsWith("d=")) {
            this.data = data.substring(2);
        }
    }

    /**
     * 设置是否选定的
     * 
     * @param selected
     */
    public final void setSelected(boolean selected) {
        // The constructor never sets selected, so it starts false.
        this.selected = selected;
    }

    /**
     * 取是否选定的
     * 
     * @return
     */
    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * 取群签名
     * 
     * @return
     */
    public final String getData() {
        return this.data;
    }

    /**
     * 取群名称
     * 
     * @return
     */
    public final String getName() {
        return this.name;
    }

    /**
     * 取群成员列表
     * 
     * @return
     */
    public final ArrayList getMembers() {
        return this.members;
    }

    /**
     * 取联系人id列表
     * 
     * @return
     */
    public final ArrayList getContacts() {
        return this.contacts;
    }

    @Override
    public final String toString() {
        return ExceptionUtils.reflectionToString(this, ToStringStyle.SHORT_CLASS_STYLE);
    }
}
