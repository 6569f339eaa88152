/*
 * Collects account setup parameters and serializes them with toBytes into a ResponsePacket. Scalar
 * fields become numbered attributes, and string arrays are joined with semicolons. The GroupArgs
 * detail adds member and contact child packets, a selected marker and raw UTF-8 content. copyFrom
 * overlays another instance. toBytes returns null if init was never called, because it reads
 * detail unchecked and the catch swallows the error.
 */
package com.weldarix.osa.prm.core.model;

import com.weldarix.osa.prm.core.message.GroupArgs;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.model.TlvElement;
import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.ToStringStyle;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 账户初始化参数
 */
public final class ConnectParams {

	private int type;

	private String tag;

	private String nickname;

	private String[] addresses;

	private String[] groups;

	private String[] tags;

	private String[] ids;

	private String title;

	private String description;

	/**
	 * Written as int attribute 42; its setter's parameter is named maxOfflines.
	 */
	private int count;

	/**
	 * Written as int attribute 43; its setter's parameter is named timeout.
	 */
	private int limit;

	private GroupArgs detail;

	/**
	 * @return the detail
	 */
	public final GroupArgs getDetail() {
		return this.detail;
	}

	/**
	 * 设置tag
	 * 
	 * @param tag
	 */
	public final void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 初始化
	 * 
	 * @param description
	 * @param members
	 * @param contacts
	 */
	public final void init(String description, ArrayList members, ArrayList contacts, String data) {

		this.detail = new GroupArgs(description, members, contacts, data);

	}

	/**
	 * 初始化成员
	 * 
	 * @param addresses
	 */
	public final void setAddresses(String[] addresses) {
		this.addresses = addresses;
	}

	/**
	 * 从另一实例拷贝
	 * 
	 * @param cloneInfo
	 */
	public final void copyFrom(ConnectParams cloneInfo) {
		// detail, type and tag are always overwritten, even with null or 0. The other fields keep
		// their current values when the source's value is null, or empty in the case of nickname.
		this.detail = cloneInfo.detail;

		this.type = cloneInfo.type;
		this.tag = cloneInfo.tag;

		if (StringUtils.isNotEmpty(cloneInfo.nickname)) {
			this.nickname = cloneInfo.nickname;
		}

		// Arrays are assigned by reference, so later changes to their elements show up in both
		// instances.
		if (cloneInfo.addresses != null) {
			this.addresses = cloneInfo.addresses;
		}

		if (cloneInfo.groups != null) {
			this.groups = cloneInfo.groups;
		}

		if (cloneInfo.ids != null) {
			this.ids = cloneInfo.ids;
		}

		if (cloneInfo.tags != null) {
			this.tags = cloneInfo.tags;
		}

		if (cloneInfo.description != null) {
			this.description = cloneInfo.description;
		}

		if (cloneInfo.title != null) {
			this.title = cloneInfo.title;
		}
	}

	/**
	 * @param type the type to set
	 */
	public final void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public final int getType() {
		return this.type;
	}

	/**
	 * @param maxOfflines the count to set
	 */
	public final void setCount(int maxOfflines) {
		this.count = maxOfflines;
	}

	/**
	 * @param title the title to set
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param groups the groups to set
	 */
	public final void setGroups(String[] groups) {
		this.groups = groups;
	}

	/**
	 * @param timeout the limit to set
	 */
	public final void setLimit(int timeout) {
		this.limit = timeout;
	}

	/**
	 * @param nickname the nickname to set
	 */
	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * @param tags the tags to set
	 */
	public final void setTags(String[] tags) {
		this.tags = tags;
	}

	/**
	 * @return the addresses
	 */
	public final String[] getAddresses() {
		return this.addresses;
	}

	/**
	 * @param description the description to set
	 */
	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param ids the ids to set
	 */
	public final void setIds(String[] ids) {
		this.ids = ids;
	}

	/**
	 * @return the groups
	 */
	public final String[] getGroups() {
		return this.groups;
	}

	/**
	 * @return the nickname
	 */
	public final String getNickname() {
		return this.nickname;
	}

	/**
     * 把ConnectParams对象转化为byte[]数据
     *
     * @return byte[]
     */
    public final byte[] toBytes() {
        // data stays null if anything in the try throws, for example a null detail or an
        // unsupported charset, because the exception is dropped.
        byte[] data = null;
        try {
            ResponsePacket packet = new ResponsePacket();

            Attribute attr;
            attr = new Attribute();
            // type (32), count (42) and limit (43) are always written, even when they are 0.
            attr.setIntValue((byte) 32, this.type);
            packet.setAttribute(attr);

            if (tag != null) {
                attr = new Attribute();
                attr.setStringValue((byte) 18, this.tag);
                packet.setAttribute(attr);
            }

            attr = new Attribute();
            // Attributes 33 to 36 are always written, and an unset array becomes an empty string.
            // For example, {"a","b"} becomes "a;b".
            attr.setStringValue((byte) 33, joinWithSemicolon(this.addresses));
            packet.setAttribute(attr);

            attr = new Attribute();
            attr.setStringValue((byte) 34, joinWithSemicolon(this.groups));
            packet.setAttribute(attr);

            attr = new Attribute();
            attr.setStringValue((byte) 35, joinWithSemicolon(this.tags));
            packet.setAttribute(attr);

            attr = new Attribute();
            attr.setStringValue((byte) 36, joinWithSemicolon(this.ids));
            packet.setAttribute(attr);

            // 标题
            if (this.title != null) {
                attr = new Attribute();
                attr.setStringValue((byte) 37, title);
                packet.setAttribute(attr);
            }

            // 描述
            if (this.description != null) {
                attr = new Attribute();
                attr.setStringValue((byte) 38, description);
                packet.setAttribute(attr);
            }

            // 昵称
            if (this.nickname != null) {
                attr = new Attribute();
                attr.setStringValue((byte) 39, nickname);
                packet.setAttribute(attr);
            }

            attr = new Attribute();
            attr.setIntValue((byte) 42, this.count);
            packet.setAttribute(attr);

            attr = new Attribute();
            attr.setIntValue((byte) 43, this.limit);
            packet.setAttribute(attr);

            // 增加群组成员
			if (detail.getMembers() != null) {

				// Each member becomes child packet 16, and each contact becomes child packet 20. A
				// list element that is not an AttachmentInfo throws ClassCastException, which
				// turns the whole result into null.
				for (AttachmentInfo member : (ArrayList<AttachmentInfo>) detail.getMembers()) {
					Packet groupMemberPk = buildAttachment(member, (byte) 16);
					packet.addChild(groupMemberPk);
				}

			}

			// A selected detail adds child packet 17 carrying int attribute 16 set to 1.
			if (detail.isSelected()) {
				Packet selectedPk = new Packet((byte) 17);
				attr = new Attribute();
				attr.setIntValue((byte) 16, 1);
				selectedPk.setAttribute(attr);

				packet.addChild(selectedPk);
			}

			if (detail.getContacts() != null) {

				for (AttachmentInfo member : (ArrayList<AttachmentInfo>) detail.getContacts()) {
					Packet groupMemberPk = buildAttachment(member, (byte) 20);
					packet.addChild(groupMemberPk);
				}

			}

            // 数据包内容
            if (StringUtils.isNotEmpty(this.detail.getData())) {
                byte[] rawBytes = this.detail.getData().getBytes("UTF-8");

                TlvElement contentElem = new TlvElement((byte) 0, rawBytes.length, rawBytes, 0);

                packet.addChild(contentElem);
            }

            data = packet.toBytes();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * An empty or null (never set) array gives an empty string.
     */
    private static String joinWithSemicolon(String[] items) {
        // StringBuffer.append writes a null element as "null". An empty first item gets no
        // separator, because the length check is still 0, so {"", "b"} becomes "b".
        if (items == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(64);

        for (String string : items) {
            if (result.length() > 0) {
                result.append(';');
            }

            result.append(string);
        }

        return result.toString();
    }

    /**
     * Convertor
     *
     * @param cinfo
     * @return Packet
     * @throws IOException
     */
    private static Packet buildAttachment(AttachmentInfo cinfo, byte value) throws IOException {
        // Writes name (16), size (17), url (18) and thumbUrl (19) into a child packet of the
        // caller's type. downloaded and localPath are not sent.
        Packet apk = new Packet(value);

        Attribute nameAttr = new Attribute();
        nameAttr.setStringValue((byte) 16, cinfo.name);
        apk.setAttribute(nameAttr);

        Attribute sizeAttr = new Attribute();
        sizeAttr.setIntValue((byte) 17, cinfo.size);
        apk.setAttribute(sizeAttr);

        Attribute locationAttr = new Attribute();

        locationAttr.setStringValue((byte) 18, cinfo.url);
        apk.setAttribute(locationAttr);

        Attribute addressAttr = new Attribute();
        addressAttr.setStringValue((byte) 19, cinfo.thumbUrl);
        apk.setAttribute(addressAttr);

        return apk;

    }

    @Override
    public final String toString() {
        return ExceptionUtils.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
    }

}
