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

/**
 * Enrollment exchange: sends device, session and key material, and maps the server status onto
 * client error codes for message what 5.
 */
public final class EnrollRequest extends HttpPostRequestBase {
    private DeviceArgs args = null;
    private AccountManager accountManager = null;
    Handler managerHandler = null;

    public EnrollRequest(AccountManager clientInfo, String url, int retryCount, Handler handler, DeviceArgs enrollParams) {
        super(url, retryCount, handler);
        this.args = enrollParams;
        super.extra = enrollParams;
        this.accountManager = clientInfo;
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
            Attribute attribute = transactionPacket.getAttribute((byte) 2);
            Attribute attribute2 = transactionPacket.getAttribute((byte) 24);
            Attribute attribute3 = transactionPacket.getAttribute((byte) 25);
            // Keeps the key from before this reply, because the -51 branch decides by the old
            // key's first byte after attribute 24 may have replaced it.
            byte[] key = this.args.getKey();
            byte[] value;
            if (attribute2 != null) {
                value = attribute2.getValue();
                this.args.setKey(value);
            } else {
                value = null;
            }
            // Set when the status code already decided the error code
            boolean keepErrorCode = false;
            // Status codes map to client codes: 47 to 9, 38 to 8, 37 or 54 to 7, -46 to -6, 32 to
            // 5; unmapped statuses end up as 6.
            if (status != null) {
                int statusCode = status.getValue();
                int errorCode;
                if (statusCode == 47) {
                    errorCode = 9;
                } else if (statusCode == 38) {
                    errorCode = 8;
                } else if (statusCode == 37 || statusCode == 54) {
                    errorCode = 7;
                } else if (statusCode == -106 || statusCode == -106) {
                    // Attribute 25 is dereferenced without a null check; a missing one throws and
                    // the catch reports error code -1.
                    if (this.args.getKey()[0] == 1 && ByteUtils.isNotEmpty(attribute3.getValue())) {
                        errorCode = 1;
                    } else {
                        errorCode = 3;
                        if (Utility.debugMode) {
                            // Debug builds re-enroll with a fixed value instead of resetting the
                            // engine.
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
                // Zero is never reported; it is turned into 6.
                if (errorCode == 0) {
                    errorCode = 6;
                }
                enrollRequest.setErrorCode(errorCode);
            }
            enrollRequest.setResult(this.args.getTag());
            enrollRequest.setExtra(this.args);
            // Attribute 2 takes precedence: it forces error code 5 even after a status mapping,
            // stores the fingerprint, and clears the key.
            if (attribute != null) {
                enrollRequest.setSignature(this.args.getCert());
                enrollRequest.setErrorCode(5);
                enrollRequest.setFingerprint(attribute.getValue());
                this.args.setKey(null);
                this.accountManager.onTokenReceived(enrollRequest.getFingerprint());
                this.accountManager.setServerSeed(this.args.getCert());
                this.args.setKey(null);
            } else if (attribute2 != null) {
                // value is non-null here because attribute2 is set; an empty value throws and is
                // reported as -1.
                if (value[0] == 1 && ByteUtils.isNotEmpty(attribute3.getValue())) {
                    enrollRequest.setSequence(1);
                    if (!keepErrorCode) {
                        enrollRequest.setErrorCode(1);
                    }
                    enrollRequest.setFingerprint(attribute3.getValue());
                } else if (value[0] == 2) {
                    if (!keepErrorCode) {
                        enrollRequest.setErrorCode(3);
                    }
                    enrollRequest.setSequence(2);
                }
            }
            Logger.logInfo("enroll status:" + enrollRequest.getErrorCode());
        } catch (Exception e) {
            // Any parse failure yields a response with no packet and error code -1, still carrying
            // the args.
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
                Attribute attribute = new Attribute();
                attribute.setBytesValue((byte) 16, PrmEngine.getInstance().getKeyBytes());
                requestPacket.addChild(attribute);
            }
            Attribute attribute2 = new Attribute();
            attribute2.setIntValue((byte) 4, super.retryCount);
            requestPacket.addChild(attribute2);
            if (!StringUtils.isBlank(this.args.getAppId())) {
                Attribute attribute3 = new Attribute();
                attribute3.setStringValue((byte) 17, this.args.getAppId());
                requestPacket.addChild(attribute3);
            }
            Attribute attribute4 = new Attribute();
            attribute4.setStringValue((byte) 18, this.args.getDeviceId());
            requestPacket.addChild(attribute4);
            Attribute attribute5 = new Attribute();
            attribute5.setIntValue((byte) 19, this.args.getPlatform());
            requestPacket.addChild(attribute5);
            // getSession is used without a null check; a null session throws and the request body
            // becomes null.
            Credentials session = PrmEngine.getInstance().getSession();
            if (StringUtils.isNotBlank(session.getVersion())) {
                Attribute attribute6 = new Attribute();
                attribute6.setStringValue((byte) 20, session.getVersion());
                requestPacket.addChild(attribute6);
            }
            if (StringUtils.isNotBlank(session.getPlatform())) {
                Attribute attribute7 = new Attribute();
                attribute7.setStringValue((byte) 21, session.getPlatform());
                requestPacket.addChild(attribute7);
            }
            if (StringUtils.isNotBlank(session.getLanguage())) {
                Attribute attribute8 = new Attribute();
                attribute8.setStringValue((byte) 22, session.getLanguage());
                requestPacket.addChild(attribute8);
            }
            if (StringUtils.isNotBlank(session.getOemTag())) {
                Attribute attribute9 = new Attribute();
                attribute9.setStringValue((byte) 23, session.getOemTag());
                requestPacket.addChild(attribute9);
            }
            if (ByteUtils.isNotEmpty(this.args.getKey())) {
                Attribute attribute10 = new Attribute();
                attribute10.setBytesValue((byte) 24, this.args.getKey());
                requestPacket.addChild(attribute10);
                Attribute attribute11 = new Attribute();
                attribute11.setStringValue((byte) 25, this.args.getUid());
                requestPacket.addChild(attribute11);
            }
            if (ByteUtils.isNotEmpty(this.args.getIv())) {
                Attribute attribute12 = new Attribute();
                attribute12.setBytesValue((byte) 26, this.args.getIv());
                requestPacket.addChild(attribute12);
                Attribute attribute13 = new Attribute();
                attribute13.setBytesValue((byte) 27, this.args.getSalt());
                requestPacket.addChild(attribute13);
            }
            if (ByteUtils.isNotEmpty(this.args.getToken())) {
                Attribute attribute14 = new Attribute();
                attribute14.setBytesValue((byte) 28, this.args.getToken());
                requestPacket.addChild(attribute14);
            }
            if (ByteUtils.isNotEmpty(this.args.getNonce())) {
                Attribute attribute15 = new Attribute();
                attribute15.setBytesValue((byte) 29, this.args.getNonce());
                requestPacket.addChild(attribute15);
            }
            return requestPacket.toBytes();
        } catch (Exception e) {
            Logger.logExceptionTagged("EnrollRequest.GetPostBody", e.getMessage());
            return null;
        }
    }
}
