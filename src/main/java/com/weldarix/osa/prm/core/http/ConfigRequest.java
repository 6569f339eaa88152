/*
 * Builds the binary body of a configuration query and turns the server's reply into a
 * ConnectParams wrapped in a core ConfigRequest result. The constructor keeps the
 * ClientVersionArgs, which getPostBody reads for the version and index attributes and
 * parseResponse attaches to the result. getPostBody also reads the auth bytes, key bytes and
 * session from the PrmEngine singleton at the moment it runs. parseResponse hands the decoded
 * packet to the static parseConfig, which maps numbered attributes and child elements onto
 * ConnectParams.
 */
package com.weldarix.osa.prm.core.http;

import android.os.Handler;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.AttachmentInfo;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.ConnectParams;
import com.weldarix.osa.prm.core.model.Credentials;
import com.weldarix.osa.prm.core.message.ClientVersionArgs;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.TlvElement;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class ConfigRequest extends HttpPostRequestBase {
    private ClientVersionArgs params;

    public ConfigRequest(String url, int requestId, Handler handler, ClientVersionArgs params) {
        super(url, requestId, handler);
        this.params = params;
        super.extra = params;
        super.requestType = Command.Config;
        // Message code 3 marks config results; EnrollRequest uses 5 for its own results.
        super.messageWhat = 3;
    }

    /**
     * Reads attribute 32 as the type, 33 to 36 as semicolon-separated lists, 37 and 38 as text, 39
     * as the nickname, 42 and 43 as numbers and 18 as the tag, then walks the child elements.
     * Attributes 33 to 38 are applied only when present, so an absent one leaves the earlier value
     * of connectParams in place.
     */
    public static void parseConfig(ConnectParams connectParams, TransactionPacket transactionPacket) {
        connectParams.setType(transactionPacket.getIntAttribute((byte) 32));
        Logger.logInfo("ConfigRequest.ParseResponse(). getconfig ver ret:" + connectParams.getType());
        Attribute addressesAttr = transactionPacket.getAttribute((byte) 33);
        if (addressesAttr != null) {
            // String.split drops trailing empty parts, so "a;b;;" gives ["a", "b"], while an empty
            // string gives a single empty entry.
            connectParams.setAddresses(addressesAttr.getString().split(";"));
        }
        Attribute groupsAttr = transactionPacket.getAttribute((byte) 34);
        if (groupsAttr != null) {
            connectParams.setGroups(groupsAttr.getString().split(";"));
        }
        Attribute tagsAttr = transactionPacket.getAttribute((byte) 35);
        if (tagsAttr != null) {
            connectParams.setTags(tagsAttr.getString().split(";"));
        }
        Attribute idsAttr = transactionPacket.getAttribute((byte) 36);
        if (idsAttr != null) {
            connectParams.setIds(idsAttr.getString().split(";"));
        }
        Attribute titleAttr = transactionPacket.getAttribute((byte) 37);
        if (titleAttr != null) {
            connectParams.setTitle(titleAttr.getString());
        }
        Attribute descriptionAttr = transactionPacket.getAttribute((byte) 38);
        if (descriptionAttr != null) {
            connectParams.setDescription(descriptionAttr.getString());
        }
        // Unlike attributes 33 to 38, these three are set unconditionally, so whatever the getters
        // return for a missing attribute is stored.
        connectParams.setNickname(transactionPacket.getStringAttribute((byte) 39));
        connectParams.setCount(transactionPacket.getIntAttribute((byte) 42));
        connectParams.setLimit(transactionPacket.getIntAttribute((byte) 43));
        ArrayList children = transactionPacket.getChildren();
        String tag = transactionPacket.getStringAttribute((byte) 18);
        // Sized to the child count, which is an upper bound because each child adds at most one
        // entry to one list.
        ArrayList attachmentList = new ArrayList(children.size());
        ArrayList extraAttachmentList = new ArrayList(children.size());
        boolean active = false;
        String decodedText = null;
        Iterator it = children.iterator();
        // Child Packets become AttachmentInfo built from their sub-attributes 16 to 19: header 16
        // goes to the main list and header 20 to the extra list. Header 17 only sets the active
        // flag, and any other header is dropped. Every other child is decoded as UTF-8, and the
        // last one that decodes successfully wins.
        while (it.hasNext()) {
            TlvElement tlvElement = (TlvElement) it.next();
            if (tlvElement instanceof Packet) {
                Packet packet = (Packet) tlvElement;
                AttachmentInfo attachmentInfo = new AttachmentInfo(packet.getStringAttribute((byte) 16), packet.getIntAttribute((byte) 17), packet.getStringAttribute((byte) 18), packet.getStringAttribute((byte) 19));
                if (packet.getHeader() == 16) {
                    attachmentList.add(attachmentInfo);
                } else if (packet.getHeader() == 20) {
                    extraAttachmentList.add(attachmentInfo);
                } else if (packet.getHeader() == 17 && (packet.getIntAttribute((byte) 16) & 1) == 1) {
                    active = true;
                }
            } else {
                byte[] value = tlvElement.getValue();
                try {
                    decodedText = com.weldarix.osa.prm.kmpp.model.ByteUtils.toUtf8String(value);
                } catch (Exception e) {
                    Logger.logErrorTagged("ConfigRequest.ParseResponse", "KmppCodec.DecodeString error");
                }
            }
        }
        connectParams.setTag(tag);
        connectParams.init(tag, attachmentList, extraAttachmentList, decodedText);
        // The flag is set on the detail object after init has run; it stays false unless some
        // header-17 child had bit 0 set.
        connectParams.getDetail().setSelected(active);
    }

    @Override
    protected final Object parseResponse(byte[] body) {
        ConnectParams connectParams = new ConnectParams();
        TransactionPacket transactionPacket = new TransactionPacket(body);
        parseConfig(connectParams, transactionPacket);
        com.weldarix.osa.prm.core.request.ConfigRequest configRequest = new com.weldarix.osa.prm.core.request.ConfigRequest(transactionPacket);
        configRequest.setErrorCode(1);
        configRequest.setExtra(this.params);
        configRequest.setConfig(connectParams);
        return configRequest;
    }

    @Override
    protected final byte[] getPostBody() {
        try {
            RequestPacket packet = new RequestPacket((byte) 3);
            if (ByteUtils.isNotEmpty(PrmEngine.getInstance().getAuthBytes())) {
                Attribute authBytesAttr = new Attribute();
                authBytesAttr.setBytesValue((byte) 3, PrmEngine.getInstance().getAuthBytes());
                packet.addChild(authBytesAttr);
            }
            Attribute seqAttr = new Attribute();
            seqAttr.setIntValue((byte) 4, super.requestId);
            packet.addChild(seqAttr);
            if (ByteUtils.isNotEmpty(PrmEngine.getInstance().getKeyBytes())) {
                Attribute keyBytesAttr = new Attribute();
                keyBytesAttr.setBytesValue((byte) 16, PrmEngine.getInstance().getKeyBytes());
                packet.addChild(keyBytesAttr);
            }
            Attribute platformAttr = new Attribute();
            platformAttr.setIntValue((byte) 17, this.params.getVersion());
            packet.addChild(platformAttr);
            Credentials session = PrmEngine.getInstance().getSession();
            if (session != null) {
                Logger.logInfo("getconfig ver:" + session.getVersion() + " platform:" + session.getPlatform() + " langTag:" + session.getLanguage());
                // All or nothing: if any one of the three session strings is blank, none of
                // attributes 18, 19, 20 and 32 is sent.
                if (StringUtils.isNotBlank(session.getVersion()) && StringUtils.isNotBlank(session.getPlatform()) && StringUtils.isNotBlank(session.getLanguage())) {
                    Attribute versionAttr = new Attribute();
                    versionAttr.setStringValue((byte) 18, session.getVersion());
                    packet.addChild(versionAttr);
                    Attribute platformNameAttr = new Attribute();
                    platformNameAttr.setStringValue((byte) 19, session.getPlatform());
                    packet.addChild(platformNameAttr);
                    Attribute languageAttr = new Attribute();
                    languageAttr.setStringValue((byte) 20, session.getLanguage());
                    packet.addChild(languageAttr);
                    Attribute indexAttr = new Attribute();
                    indexAttr.setIntValue((byte) 32, this.params.getIndex());
                    packet.addChild(indexAttr);
                }
            }
            return packet.toBytes();
        } catch (Exception e) {
            Logger.logErrorTagged("ConfigRequest.GetPostBody", e.getStackTrace().toString());
        }
        return null;
    }
}
