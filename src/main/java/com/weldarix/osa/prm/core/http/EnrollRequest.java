/*
 * Sends a device enrollment request and maps the server's status and returned attributes onto an
 * error code, a sequence and a fingerprint in a core EnrollRequest result. getPostBody encodes the
 * engine key bytes, the request id, the device and session fields, and any key material held in
 * DeviceArgs. parseResponse reads the status and attributes 2, 24 and 25, and writes the returned
 * key back into the same DeviceArgs. That DeviceArgs object is the state shared between the two
 * methods: a key received in one reply is sent as attribute 24 in the next body, and a fingerprint
 * reply clears it. When a fingerprint arrives, AccountManager receives the fingerprint and the
 * certificate.
 */
package com.weldarix.osa.prm.core.http;

import android.os.Handler;

import com.weldarix.osa.prm.core.AccountManager;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.Credentials;
import com.weldarix.osa.prm.core.message.DeviceArgs;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.ErrorCondition;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.Utility;

public final class EnrollRequest extends HttpPostRequestBase {
    private DeviceArgs args = null;
    private AccountManager accountManager = null;
    /**
     * Package-visible so HttpManager can assign its handler; nothing in this class reads it.
     */
    Handler managerHandler = null;

    public EnrollRequest(AccountManager accountManager, String url, int requestId, Handler handler, DeviceArgs enrollParams) {
        super(url, requestId, handler);
        this.args = enrollParams;
        super.extra = enrollParams;
        this.accountManager = accountManager;
        super.messageWhat = 5;
        super.requestType = Command.Enroll;
    }

    @Override
    protected final Object parseResponse(byte[] body) {
        com.weldarix.osa.prm.core.request.EnrollRequest enrollRequest;
        try {
            TransactionPacket transactionPacket = new TransactionPacket(body);
            enrollRequest = new com.weldarix.osa.prm.core.request.EnrollRequest(transactionPacket);
            ErrorCondition status = transactionPacket.getStatus();
            Attribute fingerprintAttr = transactionPacket.getAttribute((byte) 2);
            Attribute keyAttr = transactionPacket.getAttribute((byte) 24);
            Attribute imageAttr = transactionPacket.getAttribute((byte) 25);
            // Taken before attribute 24 overwrites the key, so the -51 branch judges the key that
            // was sent. The -106 branch instead reads args.getKey() after the overwrite.
            byte[] key = this.args.getKey();
            byte[] value;
            if (keyAttr != null) {
                value = keyAttr.getValue();
                // Stored back into args so the next getPostBody sends this key as attribute 24.
                this.args.setKey(value);
            } else {
                value = null;
            }
            // Set when the status code already decided the error code
            boolean keepErrorCode = false;
            if (status != null) {
                int statusCode = status.getValue();
                int errorCode;
                // Status mapping: 47 gives 9, 38 gives 8, 37 or 54 gives 7, -46 gives -6 and 32
                // gives 5. An unlisted status such as 99 gives 0, which becomes 6 below.
                if (statusCode == 47) {
                    errorCode = 9;
                } else if (statusCode == 38) {
                    errorCode = 8;
                } else if (statusCode == 37 || statusCode == 54) {
                    errorCode = 7;
                } else if (statusCode == -106 || statusCode == -106) {
                    // A first key byte of 1 with a non-empty attribute 25 gives 1; anything else
                    // gives 3 and either re-enrolls or resets the engine. A missing attribute 25
                    // or an empty key throws here, and the catch reports -1.
                    if (this.args.getKey()[0] == 1 && ByteUtils.isNotEmpty(imageAttr.getValue())) {
                        errorCode = 1;
                    } else {
                        errorCode = 3;
                        if (Utility.debugMode) {
                            // In debug mode a new enrollment is started through AccountManager
                            // instead of resetting the engine.
                            this.accountManager.enroll("1111");
                        } else {
                            PrmEngine.getInstance().reset();
                        }
                    }
                } else if (statusCode == -46) {
                    errorCode = -6;
                } else if (statusCode == 32) {
                    errorCode = 5;
                } else if (statusCode == -51) {
                    // Under -51, a first key byte of 1 gives 2 and 2 gives 4; anything else, or
                    // no key, becomes 6, and the attribute 24 branch below will not overwrite the
                    // chosen code.
                    keepErrorCode = true;
                    byte first = ByteUtils.isNotEmpty(key) ? key[0] : 0;
                    if (first == 1) {
                        errorCode = 2;
                    } else if (first == 2) {
                        errorCode = 4;
                    } else {
                        errorCode = 0;
                    }
                } else {
                    errorCode = 0;
                }
                // No status-derived path leaves 0 as the final code.
                if (errorCode == 0) {
                    errorCode = 6;
                }
                // Set only when the reply carries a status; without one, the result keeps whatever
                // code its constructor set.
                enrollRequest.setErrorCode(errorCode);
            }
            enrollRequest.setResult(this.args.getTag());
            enrollRequest.setExtra(this.args);
            // A fingerprint overrides every earlier choice, including a kept -51 code, with error
            // code 5. It stores the certificate as the signature, clears the pending key and
            // passes the fingerprint and certificate to AccountManager.
            if (fingerprintAttr != null) {
                enrollRequest.setSignature(this.args.getCert());
                enrollRequest.setErrorCode(5);
                enrollRequest.setFingerprint(fingerprintAttr.getValue());
                this.args.setKey(null);
                this.accountManager.onTokenReceived(enrollRequest.getFingerprint());
                this.accountManager.setServerSeed(this.args.getCert());
                this.args.setKey(null);
            } else if (keyAttr != null) {
                // value is non-null here because keyAttr is set; an empty value throws and is
                // reported as -1.
                if (value[0] == 1 && ByteUtils.isNotEmpty(imageAttr.getValue())) {
                    enrollRequest.setSequence(1);
                    if (!keepErrorCode) {
                        enrollRequest.setErrorCode(1);
                    }
                    enrollRequest.setFingerprint(imageAttr.getValue());
                } else if (value[0] == 2) {
                    if (!keepErrorCode) {
                        enrollRequest.setErrorCode(3);
                    }
                    enrollRequest.setSequence(2);
                }
            }
            Logger.logInfo("enroll status:" + enrollRequest.getErrorCode());
        } catch (Exception e) {
            // Any exception, such as a malformed body, yields a result with no packet, the
            // original args and error code -1.
            enrollRequest = new com.weldarix.osa.prm.core.request.EnrollRequest(null);
            enrollRequest.setExtra(this.args);
            enrollRequest.setErrorCode(-1);
        }
        return enrollRequest;
    }

    @Override
    protected final byte[] getPostBody() {
        try {
            RequestPacket requestPacket = new RequestPacket((byte) 3);
            if (ByteUtils.isNotEmpty(PrmEngine.getInstance().getKeyBytes())) {
                Attribute keyBytesAttr = new Attribute();
                keyBytesAttr.setBytesValue((byte) 16, PrmEngine.getInstance().getKeyBytes());
                requestPacket.addChild(keyBytesAttr);
            }
            Attribute seqAttr = new Attribute();
            seqAttr.setIntValue((byte) 4, super.requestId);
            requestPacket.addChild(seqAttr);
            if (!StringUtils.isBlank(this.args.getAppId())) {
                Attribute appIdAttr = new Attribute();
                appIdAttr.setStringValue((byte) 17, this.args.getAppId());
                requestPacket.addChild(appIdAttr);
            }
            Attribute deviceIdAttr = new Attribute();
            deviceIdAttr.setStringValue((byte) 18, this.args.getDeviceId());
            requestPacket.addChild(deviceIdAttr);
            Attribute platformAttr = new Attribute();
            platformAttr.setIntValue((byte) 19, this.args.getPlatform());
            requestPacket.addChild(platformAttr);
            Credentials session = PrmEngine.getInstance().getSession();
            // Each session string is sent on its own when it is non-blank, unlike ConfigRequest,
            // which sends its session strings only all together.
            if (StringUtils.isNotBlank(session.getVersion())) {
                Attribute versionAttr = new Attribute();
                versionAttr.setStringValue((byte) 20, session.getVersion());
                requestPacket.addChild(versionAttr);
            }
            if (StringUtils.isNotBlank(session.getPlatform())) {
                Attribute platformNameAttr = new Attribute();
                platformNameAttr.setStringValue((byte) 21, session.getPlatform());
                requestPacket.addChild(platformNameAttr);
            }
            if (StringUtils.isNotBlank(session.getLanguage())) {
                Attribute languageAttr = new Attribute();
                languageAttr.setStringValue((byte) 22, session.getLanguage());
                requestPacket.addChild(languageAttr);
            }
            if (StringUtils.isNotBlank(session.getOemTag())) {
                Attribute oemTagAttr = new Attribute();
                oemTagAttr.setStringValue((byte) 23, session.getOemTag());
                requestPacket.addChild(oemTagAttr);
            }
            // The uid in 25 travels only alongside a non-empty key, and it is added without a
            // blank check of its own. In the same way the salt in 27 is tied to a non-empty iv in
            // 26.
            if (ByteUtils.isNotEmpty(this.args.getKey())) {
                Attribute keyAttr = new Attribute();
                keyAttr.setBytesValue((byte) 24, this.args.getKey());
                requestPacket.addChild(keyAttr);
                Attribute uidAttr = new Attribute();
                uidAttr.setStringValue((byte) 25, this.args.getUid());
                requestPacket.addChild(uidAttr);
            }
            if (ByteUtils.isNotEmpty(this.args.getIv())) {
                Attribute ivAttr = new Attribute();
                ivAttr.setBytesValue((byte) 26, this.args.getIv());
                requestPacket.addChild(ivAttr);
                Attribute saltAttr = new Attribute();
                saltAttr.setBytesValue((byte) 27, this.args.getSalt());
                requestPacket.addChild(saltAttr);
            }
            if (ByteUtils.isNotEmpty(this.args.getToken())) {
                Attribute tokenAttr = new Attribute();
                tokenAttr.setBytesValue((byte) 28, this.args.getToken());
                requestPacket.addChild(tokenAttr);
            }
            if (ByteUtils.isNotEmpty(this.args.getNonce())) {
                Attribute nonceAttr = new Attribute();
                nonceAttr.setBytesValue((byte) 29, this.args.getNonce());
                requestPacket.addChild(nonceAttr);
            }
            return requestPacket.toBytes();
        } catch (Exception e) {
            Logger.logExceptionTagged("EnrollRequest.GetPostBody", e.getMessage());
            return null;
        }
    }
}
