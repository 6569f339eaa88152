/*
 * Routes Messages, keyed by what, from the stack and from the HttpManager and login manager that
 * hold this Handler. Code 4 tears the session down and schedules reconnection. Code 1 turns
 * server-pushed requests into notify objects for the client Handler. Codes 2, 3 and 5 finish
 * outstanding SendTasks with state 0, -2 or -1 through their owner's handle. Code 100 starts the
 * CAS connection. The implicit no-argument Handler constructor runs everything on the
 * dispatcher-building thread's Looper.
 */
package com.weldarix.osa.prm.core;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.core.model.SendTask;
import com.weldarix.osa.prm.core.notify.KickOffNotify;
import com.weldarix.osa.prm.core.notify.MessageInfoNotify;
import com.weldarix.osa.prm.core.notify.MessageNotify;
import com.weldarix.osa.prm.core.notify.MessageStatusNotify;
import com.weldarix.osa.prm.core.notify.SyncContactNotify;
import com.weldarix.osa.prm.core.notify.SyncUserNotify;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;

import java.util.ArrayList;

final class DispatchHandler extends Handler {

    private CoreDispatchManager dispatcher;

    DispatchHandler(CoreDispatchManager dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void handleMessage(Message msg) {

        // 4: stack disconnected
        if (msg.what == 4) {

            // Login state is cleared before the disconnect report, and only then are the stack
            // stopped and the session logged out.
            dispatcher.sessionManager.clearLoginState();
            dispatcher.sendDisconnected();

            if (msg.obj != null) {
                Logger.logExceptionTagged("KMPP DISCONNECTED", msg.obj.toString());
            } else {
                Logger.logExceptionTagged("KMPP DISCONNECTED", "");
            }

            try {
                Logger.logInfo("CoreDispatchManager.handleMessage.msg.what == KmppStack.DISCONNECTED_EVENT: to Stop stackConnection");
                dispatcher.stack.stop();
                dispatcher.sessionManager.onLogout(false);
                // With a network the work thread is restarted and keep-alive is rescheduled with
                // 0; without one only the delayed reschedule is set, with false. Any exception in
                // this teardown is logged and ignored.
                if (CoreLoginManager.isNetworkAvailable()) {
                    dispatcher.startThread();
                    KeepAliveService.rescheduleAfter(0);
                } else {
                    KeepAliveService.rescheduleAfterDelay(0, false);
                }
            } catch (Exception e) {
                Logger.logError("kmpp DISCONNECTED");
            }
        } else if (msg.what == 1) {
            // 1: incoming server notification

            Transaction trans = (Transaction) msg.obj;
            RequestPacket request = trans.getRequest();
            // Marks message-type requests that were consumed; those are the only requests that
            // skip the default response below.
            boolean handled = false;

            switch (request.getPacketType()) {
                case 0: {
                    // A kick-off is acted on only when attribute 16 is present and equals 0; any
                    // other value is ignored.
                    Attribute kickAttr = request.getAttribute((byte) 16);
                    if (kickAttr != null && kickAttr.getInteger().intValue() == 0) {
                        KickOffNotify kickNotify = new KickOffNotify(request);
                        Logger.logInfo("kick by server reason" + kickNotify.getHeartbeatInterval() + " retryAfter:" + kickNotify.getTimeout());
                        dispatcher.sendEvent(kickNotify, 3);
                        dispatcher.sessionManager.markKicked();
                    }
                    break;
                }
                // Type 3 has no break, so it also logs the type 2 error before leaving the switch.
                case 3:

                    Logger.logError("CoreDispatchManager.processServerNotify.TYPE_IQ: 收到未知处理！");
                case 2: {
                    Logger.logError("CoreDispatchManager.processServerNotify.TYPE_PRS: 收到未知处理！");
                    break;
                }
                case 1:

                    // Wakes the keep-alive service before the content type is inspected, for every
                    // type 1 request.
                    KeepAliveService.wakeUp();
                    // Attribute 1 selects the content type; when it is absent the request is
                    // treated as a plain message.
                    Attribute attr = request.getAttribute((byte) 1);
                    if (attr != null) {
                        int contentType = attr.getInteger();
                        if (contentType == 1) {

                            MessageNotify msgNote = new MessageNotify(trans);
                            // Voice messages are built but not forwarded, yet they still count as
                            // handled, so they get no default response.
                            if (msgNote.getContentType() != MessageType.Voice) {
                                dispatcher.sendEvent(msgNote, 1);
                            }

                            handled = true;
                        } else if (contentType == 2) {

                            MessageStatusNotify statusNotify = new MessageStatusNotify(trans);
                            dispatcher.sendEvent(statusNotify, 1);
                            handled = true;
                        } else if (contentType == 4) {

                            MessageInfoNotify infoNotify = new MessageInfoNotify(trans);
                            dispatcher.sendEvent(infoNotify, 1);
                            handled = true;
                        } else if (contentType == 5) {

                            MessageNotify msgNote = new MessageNotify(trans);
                            dispatcher.sendEvent(msgNote, 1);
                            handled = true;
                        }
                    } else {

                        MessageNotify msgNote = new MessageNotify(trans);
                        dispatcher.sendEvent(msgNote, 1);
                        handled = true;
                    }

                    break;
                case 4: {
                    // Pushed user syncs reach the client with code 4 and contact syncs with code
                    // 2.
                    SyncUserNotify userNotify = new SyncUserNotify(request);
                    dispatcher.sendEvent(userNotify, 4);
                    break;
                }
                case 5: {
                    SyncContactNotify userNotify = new SyncContactNotify(request);
                    dispatcher.sendEvent(userNotify, 2);
                    break;
                }
                default: {
                    Logger.logError("CoreDispatchManager.processServerNotify.default: 收到未知处理！");
                    break;
                }
            }

            // Only unhandled requests with a non-null negative tid get the default reply. For
            // example, a kick-off with tid -3 is answered, and so is a type 1 request whose
            // attribute 1 holds 3, since that value matches no branch; a content type 1 message is
            // not answered.
            if (!handled) {
                Integer sn = request.getTid();
                if (sn != null && sn < 0) {
                    try {
                        trans.sendDefaultResponse();
                    } catch (Exception e) {
                        Logger.logExceptionTagged("CoreDispatchManager.handleMessage", e.getStackTrace().toString());
                    }
                }
            }

        } else if (msg.what == 2) {
            // 2: response received

            Logger.logInfo("CoreDispatchManager.Receive message");
            Transaction trans = (Transaction) msg.obj;
            int state = 0;
            if (trans.getContext() instanceof SendTask) {
                SendTask task = (SendTask) trans.getContext();
                if (state == -2) {
                    Logger.logInfo("received time out");
                }
                task.setState(state);
                // The owner reads the response from the task's transaction; UserSyncHandler, for
                // one, turns state 0 into a result with code 0.
                task.getOwner().handle(task);
            } else {
                // Transactions whose context is not a SendTask are only logged and never
                // completed.
                Logger.logExceptionTagged("handleMessage trans.getState() is not CoreRequestSource", "");
            }
        } else if (msg.what == 3) {
            // 3: transactions timed out

            dispatcher.sessionManager.keepAliveFail(true, false);

            @SuppressWarnings("unchecked")
            ArrayList<Transaction> transList = (ArrayList<Transaction>) msg.obj;

            if (transList != null) {
                for (Transaction trans : transList) {
                    int state = -2;

                    if (trans.getContext() instanceof SendTask) {
                        SendTask task = (SendTask) trans.getContext();
                        if (state == -2) {
                            Logger.logInfo("received time out");
                        }
                        task.setState(state);
                        task.getOwner().handle(task);
                    } else {
                        Logger.logExceptionTagged("handleMessage trans.getState() is not CoreRequestSource", "");
                    }
                }
            } else {
                Logger.logError("CoreDispatchManager.handleMessage.TimeOut_Event. transList == null");
            }
        } else if (msg.what == 5) {
            // 5: sending failed

            if (msg.obj != null) {
                // A send failure carries one transaction; a null obj is ignored.
                Transaction trans = (Transaction) msg.obj;
                int state = -1;
                if (trans.getContext() instanceof SendTask) {
                    SendTask task = (SendTask) trans.getContext();
                    if (state == -2) {
                        Logger.logInfo("received time out");
                    }

                    task.setState(state);
                    task.getOwner().handle(task);
                } else {
                    Logger.logExceptionTagged("handleMessage trans.getState() is not CoreRequestSource", "");
                }
            }
        } else if (msg.what == 100) {
            dispatcher.sessionManager.connectCas();
        }
    }
}
