/*
 * Converts one contact between a Packet tree and plain fields. fromKmppNode reads the contact id
 * and name from attributes 17 and 18 of the root, then walks the child packets: type 0 children
 * become ContactMobileNoArgs entries, each decoded with its own token, and a type 1 child supplies
 * the alias. toKmppNode builds the same shape in reverse, adding the alias child first and then
 * one child per entry, each produced by ContactMobileNoArgs.toKmppNode. Only parsing sets
 * lastIndex, which it takes from the last type 0 child it sees.
 */
package com.weldarix.osa.prm.core.message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.kmpp.model.TlvElement;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.ToStringStyle;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 联系人信息
 */
public final class ContactInfoArgs {

    // 联系人id
    private short cuid;
    // 联系人名称
    private String name;
    // 联系人别名
    private String alias;
    // 联系人地址条目
    private ArrayList entries;
    // 最后编号
    private int lastIndex;

    // ------------------------------------------------------------------------------------------------

    /**
     * 创建联系人信息参数
     * 
     * @param name 联系人名称
     * @param cuid 联系人id
     * @param alias 联系人别名
     * @param entries 联系人地址条目
     */
    public ContactInfoArgs(String name, short cuid, String alias, ArrayList entries) {
        // The entries list is stored by reference as given; toKmppNode casts each element to
        // ContactMobileNoArgs, so an element of another type makes it return null. Objects built
        // here keep lastIndex at 0.
        this.name = name;
        this.cuid = cuid;
        this.alias = alias;
        this.entries = entries;
    }

    /**
     * 根据平台标准数据元素提取联系人信息参数
     * 
     * @param packet 标准数据元素
     * @return 返回联系人信息参数
     */
    public final static ContactInfoArgs fromKmppNode(Packet packet) {
        // Returns null only for a null packet; otherwise it returns a contact whose name defaults
        // to "" and whose alias and entries default to null when the matching parts are absent.
        ContactInfoArgs contact = null;

        if (packet != null) {
            Attribute node;
            short cuid = 0;
            node = packet.getAttribute((byte) 17);
            if (node != null) {
                // The mask keeps the low 16 bits before the narrowing cast, e.g. 0x12345 becomes
                // 0x2345, and 0x8000 ends up as the negative short -32768.
                cuid = (short) (node.getInteger() & 0xffff);
            }

            // 姓名
            String name = "";
            node = packet.getAttribute((byte) 18);
            if (node != null) {
                name = node.getString();
            }

            String alias = null;
            // 信息条目
            ArrayList items = null;

            int lastIndex = 0;
            ArrayList<TlvElement> list = (ArrayList<TlvElement>) packet.getChildren();
            for (TlvElement element : list) {
                // Each child is cast to Packet, so a child of another TlvElement type throws
                // ClassCastException out of this method.
                Packet child = (Packet) element;
                node = child.getAttribute((byte) 16);
                // A child is used only if it has both the type attribute 16 and the value
                // attribute 18; a child that lacks either, or whose masked type is neither 0 nor
                // 1, is skipped silently.
                if (node != null) {
                    Attribute attr = child.getAttribute((byte) 18);
                    if (attr != null) {
                        byte type = (byte) (node.getInteger() & 0xff);
                        switch (type) {
                            case 0:
                                if (items == null) {
                                    items = new ArrayList(2);
                                }

                                short contactId = 0;
                                node = child.getAttribute((byte) 21);
                                if (node != null) {
                                    contactId = (short) (node.getInteger() & 0xffff);
                                }
                                // A missing or empty attribute 17 gives token 0, which leaves the
                                // XOR in decodeBytes depending only on the engine flag.
                                byte[] b = child.getBytesAttribute((byte) 17);
                                byte token = ByteUtils.isNotEmpty(b) ? b[0] : 0;
                                // Every type 0 child overwrites lastIndex, so the contact ends
                                // with the value from the last such child, while each entry keeps
                                // its own value as its status.
                                lastIndex = child.getIntAttribute((byte) 22);
                                // decodeBytes rewrites the array returned by attr.getValue in
                                // place before it builds the string.
                                ContactMobileNoArgs item =
                                        new ContactMobileNoArgs(contactId,
                                                ContactMobileNoArgs.decodeBytes(attr.getValue(),
                                                        token));
                                item.setStatus(lastIndex);
                                items.add(item);
                                break;
                            // When several alias children appear, the last one wins.
                            case 1:
                                // 别名
                                alias = attr.getString();
                                break;
                        }
                    }
                }
            }

            // items stays null, not an empty list, when no type 0 child was found.
            contact = new ContactInfoArgs(name, cuid, alias, items);
            contact.lastIndex = lastIndex;
        }

        return contact;
    }

    /**
     * 取联系人id
     * 
     * @return
     */
    public final short getCuid() {
        return this.cuid;
    }

    /**
     * 取联系人别名
     * 
     * @return
     */
    public final String getAlias() {
        return this.alias;
    }

    /**
     * 取联系人地址条目
     * 
     * @return
     */
    public final ArrayList getEntries() {
        return this.entries;
    }

    /**
     * @return the lastIndex
     */
    public final int getLastIndex() {
        return this.lastIndex;
    }

    /**
     * 返回联系人信息的数据元素
     * 
     * @return
     */
    public final Packet toKmppNode() {
        Packet packet = null;
        // Returns null when there are no entries, even if name, id or alias are set, so a contact
        // is serialized only when it has at least one entry.
        if (entries != null && entries.size() > 0) {
            try {
                packet = new Packet((byte) 16);

                Attribute node;
                if (StringUtils.isNotEmpty(name)) {
                    node = new Attribute();
                    node.setStringValue((byte) 18, this.name);
                    packet.setAttribute(node);
                }

                // 联系人id
                if (cuid > 0) {
                    // Reached only for a positive id, so 0 and negative shorts are left out,
                    // including ids above 0x7FFF that fromKmppNode turned negative.
                    node = new Attribute();
                    node.setIntValue((byte) 17, this.cuid);
                    packet.setAttribute(node);
                }

                // 别名项
                if (StringUtils.isNotEmpty(alias)) {
                    // The alias is written as a child with type 1 in attribute 16 and the text in
                    // attribute 18, the same shape that case 1 in fromKmppNode reads back.
                    Packet item = new Packet((byte) 16);

                    // 项类型（字段）
                    node = new Attribute();
                    node.setIntValue((byte) 16, 1);
                    item.setAttribute(node);

                    // 值
                    node = new Attribute();
                    node.setStringValue((byte) 18, alias);
                    item.setAttribute(node);
                    packet.addChild(item);
                }

                // 信息条目
                Iterator iter = entries.iterator();
                // An entry whose toKmppNode returns null is dropped, so there can be fewer
                // children than entries.size().
                while (iter.hasNext()) {
                    ContactMobileNoArgs entryData = (ContactMobileNoArgs) iter.next();
                    Packet item = entryData.toKmppNode();
                    if (item != null) {
                        packet.addChild(item);
                    }
                }
            } catch (Exception e) {
                Logger.logErrorTagged("CoreContactInfoArgs getKmppNode error", e.getStackTrace()
                        .toString());
                // Any exception, including a failed cast of an entry, discards the partly built
                // packet and yields null.
                packet = null;
            }
        }
        return packet;
    }

    /**
     * 返回当前对象内容的文本格式
     * 
     * @return 返回当前对象内容的文本格式
     */
    @Override
    public final String toString() {
        return ExceptionUtils.reflectionToString(this, ToStringStyle.SHORT_CLASS_STYLE);
    }
}
