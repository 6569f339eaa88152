/*
 * Sends user-sync requests over the KMPP stack and reports each outcome to the client Handler as a
 * SyncUserRequest with code 4. syncUser builds the packet from IndexedDataArgs and attaches a
 * SendTask with id 0 that carries the args. It returns the sequence number without waiting.
 * DispatchHandler later calls handle with the task's state set to 0, -2 or -1. A failure before
 * sending reports at once: -4 when the engine is not connected, -1 on an exception.
 */
package com.weldarix.osa.prm.core;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.SendTask;
import com.weldarix.osa.prm.core.message.IndexedDataArgs;
import com.weldarix.osa.prm.core.request.SyncUserRequest;
import com.weldarix.osa.prm.stack.KmppStack;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.model.TlvElement;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.StringUtils;

final class UserSyncHandler extends BaseTaskHandler {

    public UserSyncHandler(Handler handler, KmppStack transport) {
        super(handler, transport);
    }

    /**
     * The state becomes the error code, and the tid is recorded as the request state only when
     * positive, so the immediate failures, which pass 0, leave it unset.
     */
    private void sendResult(ResponsePacket response, int state, Object extra, int tid) {

        SyncUserRequest request = new SyncUserRequest(response);
        Message msg = new Message();
        request.setErrorCode(state);
        if (tid > 0) {
            request.setState(tid);
        }

        request.setExtra(extra);
        msg.obj = request;
        msg.what = 4;
        handler.sendMessage(msg);
    }

    public final int syncUser(IndexedDataArgs args) {

        // A number is drawn even when nothing is sent; failure reports carry the args as extra,
        // not this number.
        int sn = SequenceGenerator.next();
        try {
            if (!PrmEngine.getInstance().isConnected()) {
                sendResult(null, -4, args, 0);
            } else {
                RequestPacket request = new RequestPacket((byte) 4);

                Attribute snAttr = new Attribute();
                // The sequence number goes in attribute 4, so the request carries the same number
                // that syncUser returns.
                snAttr.setIntValue((byte) 4, sn);
                request.setAttribute(snAttr);

                Attribute cuidAttr = new Attribute();
                cuidAttr.setStringValue((byte) 16, args.getCuid());
                request.setAttribute(cuidAttr);

                Attribute idxAttr = new Attribute();
                idxAttr.setIntValue((byte) 17, args.getIndex());
                request.setAttribute(idxAttr);
                if (StringUtils.isNotEmpty(args.getMobileNo())) {
                    Attribute numAttr = new Attribute();
                    numAttr.setStringValue((byte) 26, args.getMobileNo());
                    request.setAttribute(numAttr);
                }

                byte[] payload = args.getPayload();
                if (ByteUtils.isNotEmpty(payload)) {
                    // The payload is attached as a child element with tag -128 covering the whole
                    // array from offset 0; a null or empty payload adds no child.
                    TlvElement element = new TlvElement((byte) -128, payload.length, payload, 0);
                    request.setChild(element);
                }

                SendTask task = new SendTask(this, 0);
                Transaction trc = transport.createOutgoing(request, task);
                trc.setTimeoutSec(60);
                task.setPayload(args);
                // The task is linked to its transaction before send, so handle can later read the
                // tid and the response from it.
                task.setContent(trc);
                trc.send();
            }
        } catch (Exception e) {
			Logger.logExceptionTagged("CoreAccountManager.SyncUser", e.getStackTrace().toString());
			sendResult(null, -1, args, 0);
		}

        return sn;
    }

    @Override
    public final void handle(Object obj) {

        SendTask task = (SendTask) obj;
        // A negative state means no usable response, so the result carries no packet, only the
        // state and the transaction's tid.
        if (task.getState() < 0) {
            sendResult(null, task.getState(), task.getPayload(), task.getContent().getTid().intValue());
        } else {
            ResponsePacket resp = task.getContent().getResponse();
            // Only task id 0 produces a result; any other id is ignored without a report.
            switch (task.getId()) {
                case 0: {
                    sendResult(resp, 0, task.getPayload(), 0);
                }
                break;
                default:
                    break;
            }
        }
    }
}
