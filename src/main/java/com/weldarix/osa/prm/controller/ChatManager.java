/*
 * Keeps the chat session list in memory, mirrors it in the session storage and message-history
 * tables, routes protocol messages to the matching session, and tells registered ChatCallback
 * observers what happened. onMessage dispatches on the message kind. Incoming messages find or
 * create a session and then start the next queued send. Send and status responses update message
 * state in the session and refresh the view. The same sessionList object is handed to the
 * SessionsAdapter and the NotificationDataManager, and changes to its contents take
 * Utility.fileLock. loadSessionList fills the list from storage once until clearSessions resets
 * it, and the connection flag set by onDisconnected and onLoginSuccess gates canSendNetData.
 */
package com.weldarix.osa.prm.controller;

import android.content.Context;

import com.weldarix.osa.prm.callback.ChatCallback;
import com.weldarix.osa.prm.cache.ChatCache;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.controller.message.MessageStatusItem;
import com.weldarix.osa.prm.controller.message.MsgItemBase;
import com.weldarix.osa.prm.controller.message.NotificationDataManager;
import com.weldarix.osa.prm.controller.message.SessionBase;
import com.weldarix.osa.prm.controller.message.SessionComparator;
import com.weldarix.osa.prm.controller.message.SessionsAdapter;
import com.weldarix.osa.prm.controller.message.SingleSession;
import com.weldarix.osa.prm.controller.message.UnSendMessageManager;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.model.BaseMessage;
import com.weldarix.osa.prm.core.message.MessageArgs;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.BadgeUtils;
import com.weldarix.osa.prm.utils.FlowMonitor;
import com.weldarix.osa.prm.utils.MediaWrap;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Observers live in the inherited callbacks vector. Each notify loop walks it from last index to
 * first, casts each entry to ChatCallback and skips null entries.
 */
public final class ChatManager extends CallbackManager {
    /**
     * Built once by getSessionAdapter. Until then refreshView and refreshSessions change nothing
     * on screen.
     */
    private com.weldarix.osa.prm.controller.message.SessionsAdapter sessionAdapter;
    /**
     * Created lazily by getNotifyDataManager over sessionList, and dropped by clearSessions.
     */
    private NotificationDataManager notifyDataManager;
    /**
     * New sessions are inserted at index 0 and the list is later re-sorted with SessionComparator.
     * It starts with capacity 16 and is only replaced when createSession finds it null.
     */
    private ArrayList<SessionBase> sessionList;
    private SessionComparator sessionComparator;
    /**
     * Created on first use by getMessageDispatcher. It holds unsent messages and sends them one at
     * a time.
     */
    private UnSendMessageManager messageDispatcher;
    /**
     * Written only by notifyConnectionState. canSendNetData refuses to send while it is true.
     */
    private boolean disconnected;
    /**
     * Set once loadSessionList has read storage, even if storage held nothing. This stops later
     * notifications from reloading.
     */
    private boolean sessionListLoaded;

    private void notifyError() {
        if (!hasCallbacks()) {
            Logger.logInfo("ChatManager.errorInfo: _observerList==null || _observerList.size==0");
        } else {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                callbacks.elementAt(i);
            }
        }
    }

    private void notifyConnectionState(boolean connectionLost) {
        // Callers pass true on disconnect and false on login: true fires onConnectionLost, false
        // fires onReconnected.
        this.disconnected = connectionLost;

        // The flag is stored before the observer check, so canSendNetData sees the new state even
        // when no observer is registered.
        if (!hasCallbacks()) {
            Logger.logInfo("ChatManager.errorInfo: _observerList ==null || _observerList.size==0");
        } else {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                ChatCallback observer = (ChatCallback) callbacks.elementAt(i);
                if (observer != null) {
                    if (connectionLost)
                        observer.onConnectionLost();
                    else {
                        observer.onReconnected();
                    }
                }
            }
        }
    }

    /**
     * Observers hear about a contact only if it has a valid cuid or a non-blank mobile number. An
     * invalid cuid with a non-blank mobile still notifies. isArrivedStatus is true for a new
     * message and false for a read receipt.
     */
    private void notifyMessage(short contactId, String contactMobile, boolean isArrivedStatus) {
        if (!Utility.isValidCuid(contactId) && !Utility.isNotBlank(contactMobile)) {
            return;
        }

        if (!hasCallbacks()) {
            Logger.logInfo("ChatManager.messageNotify: _observerList ==null || _obseverList.size==0， return");
        } else {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                ChatCallback observer = (ChatCallback) callbacks.elementAt(i);
                if (observer != null) {
                    observer.onMessageNotify(contactId, contactMobile, isArrivedStatus);
                }
            }
        }
    }

    /**
     * Does a linear scan under the lock and returns the first session whose matchesMobileNo
     * accepts the number. An empty list, or no match, logs and returns null.
     */
    private SessionBase getSessionByMobileNo(String mobileNo) {
        synchronized (Utility.fileLock) {
            if (hasSessions()) {
                for (SessionBase tmpSession : sessionList) {
                    if (tmpSession.matchesMobileNo(mobileNo)) {
                        return tmpSession;
                    }
                }
            }
        }
        Logger.logInfo("ChatManager.getSessionByMobileNo: not find session by mobile, mobile=" + mobileNo);
        return null;
    }

    /**
     * 将收到的消息放入对应会话，找不到会话时新建会话
     *
     * @param message 收到的消息通知
     * @return 创建出的消息Item，失败时为null
     */
    private MsgItemBase receiveMessage(com.weldarix.osa.prm.core.notify.MessageNotify message) {
        // Set only when a new session is inserted into the list. It decides whether storage is
        // written again after the first message is attached.
        boolean sessionAdded = false;
        MsgItemBase msgItem;
        // Looks up by cuid first, then by the contact's phone number. The message's own mobile
        // number is used only when it has no cuid.
        SessionBase session = getSessionByMessageNotify(message);

        if (session == null) {
            Logger.logInfo("ChatManager.createSession(), notify = " + message.toString());
            session = new SingleSession();
            // With a cuid, the buddy manager supplies name and phone number. If the contact is
            // unknown, only the mobile number carried in the message is stored.
            if (message.hasCuid()) {
                ((SingleSession) session).setCuid(message.getCuid());
                ContactInfo contactInfo = PrmService.getInstance().getBuddyManager().findById(message.getCuid());
                if (contactInfo != null) {
                    ((SingleSession) session).setUserName(contactInfo.getName());
                    ((SingleSession) session).setMobileNo(contactInfo.getTelNum());

                    // When the contact's getShow returns 0, the buddy manager is asked to refresh
                    // that contact's portrait.
                    if (contactInfo.getShow() == 0) {
                        PrmService.getInstance().getBuddyManager().refreshPortrait(contactInfo);
                    }
                } else {
                    Logger.logError("ChatManager.createSession(): contactInfo == null， cuid=" + message.getCuid());
                    ((SingleSession) session).setMobileNo(message.getMobileNo());
                }
            } else if (message.hasMobileNo()) {
                // Without a cuid, the message's mobile number is stored first. The contact, if
                // found by that number, then adds its cuid and name.
                ContactInfo contactInfo = PrmService.getInstance().getBuddyManager().findByTel(message.getMobileNo());
                ((SingleSession) session).setMobileNo(message.getMobileNo());
                if (contactInfo != null) {
                    ((SingleSession) session).setCuid(contactInfo.getCuid());
                    ((SingleSession) session).setUserName(contactInfo.getName());

                    if (contactInfo.getShow() == 0) {
                        PrmService.getInstance().getBuddyManager().refreshPortrait(contactInfo);
                    }
                } else {
                    Logger.logError("ChatManager.createSession(): contactInfo == null， mobileNo=" + message.getMobileNo());
                }
            } else {
                Logger.logError("ChatManager.createSession(): cuid and mobileno == null");
            }
            // A fresh SingleSession has no valid row id yet, so the inserted row's id becomes the
            // session id. If the insert fails, the session keeps an invalid id but is still added
            // to the list.
            if (!Utility.isValidRowId(session.getSessionId())) {
                int dbKeyId = ChatCache.getInstance().getStorage().insertSessionInfo(session);
                if (Utility.isValidRowId(dbKeyId))
                    ((SingleSession) session).setSessionId(dbKeyId);
                else {
                    Logger.logError("ChatManager.createSession: 通过CoreMessageNotify插入数据库失败！");
                }
            } else {
                Logger.logError("ChatManager.createSession():创建session时，没有往db中插入session");
            }
            // Inserting at index 0 shows the newest session first even before refreshSessions
            // re-sorts the list.
            if (!isSessionListNull()) {
                synchronized (Utility.fileLock) {
                    sessionList.add(0, session);
                    sessionAdded = true;
                }
            } else {
                Logger.logError("SessionAdapter.receivedTextMsg(): _sessionList == NULL，程序可能已经出错！");

            }
        }

        if (session != null) {
            // Any message that is not text is handed to the voice path. A null item only skips the
            // re-sort; a newly created session stays in the list either way.
            if (message.isText()) {
                msgItem = ((SingleSession) session).receiveTextMessage(message);
                if (msgItem != null)
                    refreshSessions();
                else {
                    Logger.logInfo("ChatManager.receivedMessage(): 可能是由于消息排重导致没有创建出消息Item");
                }
            } else {
                msgItem = ((SingleSession) session).receiveVoiceMessage(message);
                if (msgItem != null)
                    refreshSessions();
                else {
                    Logger.logInfo("ChatManager.receivedMessage(): 可能是收到接收语音消息通知，但是还没有收到数据");
                }
            }
            // Writes the new session to storage again now that its first message is attached.
            // Found sessions are not rewritten here.
            if (sessionAdded) {
                ChatCache.getInstance().getStorage().updateSessionInfo(session);
            }
        } else {
            msgItem = null;
            Logger.logError("ChatManager.receivedMessage().找不到session，并且创建session失败，程序可能出错");
        }
        return msgItem;
    }

    /**
     * Resolves the session for an incoming message by cuid, then by the contact's stored phone
     * number, or by the message's mobile number when it has no cuid. Returns null when nothing
     * matches.
     */
    private SessionBase getSessionByMessageNotify(com.weldarix.osa.prm.core.notify.MessageNotify message) {
        SessionBase session = null;
        if (message.hasCuid()) {
            session = getSessionByCuid(message.getCuid());
            if (session == null) {
                ContactInfo contactInfo = PrmService.getInstance().getBuddyManager().findById(message.getCuid());
                if (contactInfo != null && Utility.isNotBlank(contactInfo.getTelNum())) {
                    // A session stored under the phone number alone is adopted here: it gets the
                    // cuid and contact name, and markClosed is called on it, so later lookups by
                    // cuid can find it.
                    session = getSessionByMobileNo(contactInfo.getTelNum());
                    if (session != null) {
                        if (session instanceof SingleSession) {
                            ((SingleSession) session).setUserName(contactInfo.getName());
                            ((SingleSession) session).setCuid(message.getCuid());
                            ((SingleSession) session).markClosed();
                        } else {
                            Logger.logError("ChatManager.getSessionByMessageNotify, find session is not SingleSession");
                        }
                    }
                    Logger.logInfo("ChatManager.getSessionByMessageNotify(), can't find session by cuid and mobileNo");
                }
            }
        } else if (message.hasMobileNo()) {
            session = getSessionByMobileNo(message.getMobileNo());
        } else {
            Logger.logError("SessionAdapter.receivedTextMsg: 收到消息时，手机号和cuid都为空！");
        }

        return session;
    }

    /**
     * Removes the session from the in-memory list only; storage is left alone. Returns false for a
     * null session, an empty list, or a session not in the list.
     */
    private boolean deleteSessionItem(SessionBase session) {
        boolean res = false;
        if (hasSessions() && session != null) {
            synchronized (Utility.fileLock) {
                res = sessionList.remove(session);
            }
        } else {
            Logger.logInfo("chatManager.deleteSessionItemFromColl._sessionList == null || session == null，程序可能异常");
        }
        return res;
    }

    /**
     * Treats an empty list the same as a missing one, unlike isSessionListNull, which is true only
     * for null.
     */
    private boolean hasSessions() {
        return sessionList != null && sessionList.size() != 0;
    }

    private boolean isSessionListNull() {
        return sessionList == null;
    }

    /**
     * Refreshes each listed session's name, and for a SingleSession its phone number, from the
     * buddy manager. The view is redrawn if any contact was found, even when no value actually
     * changed.
     */
    public void updateSessionListInfo() {
        Logger.logInfo("chatManager.contactSyncNotify, 收到联系人同步信息");
        boolean isChanged = false;
        if (hasSessions()) {
            synchronized (Utility.fileLock) {
                for (SessionBase listedSession : sessionList) {
                    ContactInfo contactInfo = null;
                    // The cuid is read from getCuid and the mobile number from getMobileNumber. A
                    // session with neither valid keeps its current name.
                    if (Utility.isValidCuid(listedSession.getCuid())) {
                        contactInfo = PrmService.getInstance().getBuddyManager().findById(listedSession.getCuid());
                    } else if (Utility.isNotBlank(listedSession.getMobileNumber()))
                        contactInfo = PrmService.getInstance().getBuddyManager().findByTel(listedSession.getMobileNumber());
                    if (contactInfo != null) {
                        isChanged = true;
                        listedSession.setUserName(contactInfo.getName());
                        if (listedSession instanceof SingleSession) {
                            ((SingleSession) listedSession).setMobileNo(contactInfo.getTelNum());
                        }
                    } else
                        Logger.logInfo("ChatManager.updateSessionListInfo. getContactInfo == null, userId=" + listedSession.getUserId());
                }
            }
            // The redraw happens after the lock is released. No redraw is done for an empty list.
            if (isChanged)
                refreshView();
        }
    }

    public void onDisconnected() {
        Logger.logInfo("chatManager.disconnectedNotify, 收到断线通知");
        notifyConnectionState(true);
    }

    /**
     * Drops every session's pending voice downloads before telling observers about the reconnect.
     * It then reloads unsent messages from the sessions and restarts sending with no finished
     * request.
     */
    public void onLoginSuccess() {
        Logger.logInfo("chatManager.disconnectedNotify, 收到登录成功通知");
        Logger.logInfo("ChatManager.quickLoginCallback, login success!");
        Logger.logInfo("ChatManager.disconnectCallback, 收到重连成功通知，准备清空缓存数据！");
        synchronized (Utility.fileLock) {
            if (hasSessions()) {
                for (SessionBase session : sessionList) {
                    session.clearDownloadingVoices();
                }
            }
        }
        notifyConnectionState(false);
        // Passes sessionList itself, so the dispatcher rebuilds its queue from the current
        // in-memory sessions.
        getMessageDispatcher().reloadUnSendMessages(sessionList);
        getMessageDispatcher().sendNextMessage(null);
    }

    public void clearSessions() {
        // The database file is deleted before the in-memory sessions are cleared, so storage and
        // memory are both emptied on this path.
        ChatCache.getInstance().deleteDatabaseFile();

        // The badge is cleared only when the notification data manager exists. It is then dropped,
        // so the next getNotifyDataManager call builds a new one over the same list.
        if (notifyDataManager != null) {
            BadgeUtils.cancelNotification(com.weldarix.osa.prm.controller.PrmService.getInstance());
            notifyDataManager = null;
        }

        // Each session's messages are cleared before the list itself is emptied, under the same
        // lock.
        synchronized (Utility.fileLock) {
            if (hasSessions()) {
                for (SessionBase sessionBase : sessionList) {
                    sessionBase.clearAllMessages();
                }
                sessionList.clear();
            }
            // Reset even for an empty list, so the next loadSessionList reads storage again.
            sessionListLoaded = false;
        }
    }

    /**
     * ChatCache must be initialised with the PrmService instance before any storage call. The
     * constructor does this before the list exists.
     */
    public ChatManager() {
        ChatCache.getInstance().init(PrmService.getInstance());
        sessionList = new ArrayList<>(16);
        disconnected = false;
    }

    /**
     * On the first call the list is loaded and sorted and the adapter is bound to it. Later calls
     * return the same adapter whatever Context is passed.
     */
    public SessionsAdapter getSessionAdapter(Context ct) {
        if (sessionAdapter == null) {
            loadSessionList();
            sortSessionList();
            sessionAdapter = new SessionsAdapter(ct, sessionList);
        }

        return sessionAdapter;
    }

    /**
     * Sorting a list of 0 or 1 entries is skipped. The comparator is created once and reused.
     */
    private void sortSessionList() {
        if (hasSessions() && sessionList.size() > 1) {
            if (sessionComparator == null)
                sessionComparator = new SessionComparator();
            synchronized (Utility.fileLock) {
                Collections.sort(sessionList, sessionComparator);
            }
        }
    }

    /**
     * Matches with isSameSession against the storage row id that send responses carry in their
     * MessageArgs. The empty check runs before the lock is taken.
     */
    public SessionBase getSessionByDbKeyId(int dbKeyId) {
        if (!hasSessions()) {
            return null;
        }
        synchronized (Utility.fileLock) {
            for (SessionBase listedSession : sessionList) {
                if (listedSession.isSameSession(dbKeyId)) {
                    return listedSession;
                }
            }
        }
        Logger.logInfo("ChatManager.getSessionBaseByDBKeyId: not found sessin by dbKeyID");
        return null;
    }

    public SessionBase getSessionByCuid(short cuid) {
        if (!Utility.isValidCuid(cuid)) {
            return null;
        }
        synchronized (Utility.fileLock) {
            if (hasSessions()) {
                for (SessionBase listedSession : sessionList) {
                    // Lookup by cuid matches through matchesCuid. An invalid cuid returns null
                    // without taking the lock.
                    if (listedSession.matchesCuid(cuid)) {
                        return listedSession;
                    }
                }
                Logger.logInfo("ChatManager.getSessionByCuid: not find session by cuid, cuid=" + cuid);
            }
        }
        return null;
    }

    /**
     * Stores and lists a new session without first looking for one that already matches the cuid.
     * A failed insert is logged and the session keeps an invalid id.
     */
    public SessionBase createSession(short contactId, String mobileNo, String contactName) {
        Logger.logInfo("ChatManager.createSession, cuid=" + contactId);
        SingleSession singleSession = new SingleSession();
        singleSession.setCuid(contactId);
        singleSession.setMobileNo(mobileNo);
        singleSession.setUserName(contactName);

        int dbKeyId = ChatCache.getInstance().getStorage().insertSessionInfo(singleSession);
        if (Utility.isValidRowId(dbKeyId))
            singleSession.setSessionId(dbKeyId);
        else {
            Logger.logError("ChatManager.createSession(): 通过参数插入数据库失败！");
        }

        if (isSessionListNull()) {
            Logger.logError("ChatManager.createSession(): 程序可能出错，_sessionList为空！");
            // A null list is replaced here with a fresh one. The adapter or notification manager
            // built earlier still refer to whatever list they were given.
            sessionList = new ArrayList<>();
        }

        synchronized (Utility.fileLock) {
            sessionList.add(0, singleSession);
        }

        refreshSessions();

        return singleSession;
    }

    /**
     * If the message table exists and clearing it fails, the method returns at once, leaving the
     * storage row and the list entry in place. The table is dropped only after a successful clear.
     */
    public void removeSession(SessionBase session) {
        if (ChatCache.getInstance().getMsgHistory().tableExists(session.getSessionIdString())) {
            if (ChatCache.getInstance().getMsgHistory().clearHistory(session.getSessionIdString()))
                ChatCache.getInstance().getMsgHistory().dropMsgTable(session.getSessionIdString());
            else
                return;
        }

        // Deletes the storage row before the in-memory entry. The view is redrawn only when the
        // list actually held the session.
        ChatCache.getInstance().getStorage().deleteSession(session.getSessionId());

        boolean res;
        synchronized (Utility.fileLock) {
            res = sessionList.remove(session);
        }

        if (res) {
            refreshView();
        }
    }

    /**
     * Called when the chat screen closes (session may be null). A session that never got a message
     * is dropped, as loadSessionList drops it at the next start.
     */
    public void releaseSession(SessionBase session) {
        if (session != null && session.getLastMsgItem() == null) {
            removeSession(session);
        }
    }

    /**
     * Finds the session by cuid, then by phone number, and renames it. The view is redrawn even
     * when no session matched.
     */
    public void onContactSync(ContactInfo contactInfo) {
        Logger.logInfo("chatManager.contactSyncNotify, 收到单个联系人同步信息");

        if (contactInfo == null) {
            Logger.logError("chatManager.contactSyncNotify, 收到单个联系人同步信息");
        } else {
            SessionBase session = getSessionByCuid(contactInfo.getCuid());
            if (session == null)
                session = getSessionByMobileNo(contactInfo.getTelNum());
            if (session != null) {
                session.setUserName(contactInfo.getName());
            }
            refreshView();
        }
    }

    public void onMessage(Object message) {
        BaseMessage rspBase = null;
        ChatCallback observer = null;

        try {
            // A message that is not a BaseMessage throws ClassCastException here. It is logged and
            // the message is ignored.
            rspBase = (BaseMessage) message;
        } catch (Exception ex) {
            Logger.logExceptionTagged("ChatManager.RspHandler", ex.getMessage());
            return;
        }

        switch (rspBase.getKind()) {
            case MessageNotify:
                com.weldarix.osa.prm.core.notify.MessageNotify messageNotify = (com.weldarix.osa.prm.core.notify.MessageNotify) rspBase;
                // Loads stored sessions before the lookup, so a message arriving before the list
                // screen was built still finds its existing session.
                loadSessionList();
                if (messageNotify.isText()) {
                    FlowMonitor.getInstance().recordGroupFour(TimeUtils.currentCalendar());
                    receiveMessage(messageNotify);
                } else if (messageNotify.isVoice()) {
                    // A received voice message removes the unsent-queue entry with the same
                    // message id.
                    MsgItemBase item = receiveMessage(messageNotify);
                    if (item != null)
                        getMessageDispatcher().removeUnSendMessage(item.getMsgId());
                } else
                    Logger.logError("ChatManager.RspHandler.MessageNotify: 收到未知消息类型");

                //发送消息
                getMessageDispatcher().sendNextMessage(null);
                // Observers are told with isArrivedStatus true even when no message item was
                // created.
                notifyMessage(messageNotify.getCuid(), messageNotify.getMobileNo(), true);
                break;

            case MessageInfoNotify:
                com.weldarix.osa.prm.core.notify.MessageInfoNotify vmiNotify = (com.weldarix.osa.prm.core.notify.MessageInfoNotify) rspBase;
                short contactId = vmiNotify.getCuid();
                String contactMobile = vmiNotify.getMobileNo();
                com.weldarix.osa.prm.core.model.ChatState chatState = vmiNotify.getInputState();

                // Typing-state updates go straight to observers with the cuid, mobile number and
                // ChatState. The session list is not touched.
                if (!hasCallbacks()) {
                    Logger.logInfo("ChatManager.messageInfoNotify: _observerList ==null || _obseverList.size==0");
                } else {
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        observer = (ChatCallback) callbacks.elementAt(i);
                        if (observer != null) {
                            observer.onInputState(contactId, contactMobile, chatState);
                        }
                    }
                }

                // The default response is sent after all observers have run.
                vmiNotify.getStackObject().sendDefaultResponse();
                break;

            case MessageRsp:
                com.weldarix.osa.prm.core.request.MessageStatusRequest messageReq = (com.weldarix.osa.prm.core.request.MessageStatusRequest) rspBase;
                MessageArgs messageReqArgs = (MessageArgs) (messageReq.getExtra());

                // On success, the args locate the session by storage row id and the message's
                // status is updated. Voice sends play a sound only while no other media is
                // playing.
                if (messageReq.isSuccess()) {
                    MessageArgs coreMessageArgs = (MessageArgs) (messageReq.getExtra());
                    if (coreMessageArgs == null) {
                        Logger.logInfo("ChatManager.messaeRsp(): arg == null");
                    } else {
                        SessionBase messageSession = getSessionByDbKeyId(coreMessageArgs.getSessionDbKeyId());
                        if (messageSession == null) {
                            Logger.logError("SessionsAdapter.messageRsp: 找不到SessionBase");
                        } else {
                            if (coreMessageArgs.isVoice() && !MediaWrap.getInstance().isPlaying()) {
                                Utility.playVoiceOut(PrmService.getInstance());
                            }

                            messageSession.changeMsgStatus(coreMessageArgs.getMsgId(), messageReq.getStatus());
                            refreshView();
                        }
                    }

                    // Flow is counted from the args read before the success check; a response
                    // without args counts as an unknown message.
                    if (messageReqArgs != null && messageReqArgs.isText()) {
                        FlowMonitor.getInstance().recordGroupOne(TimeUtils.currentCalendar());
                    } else if (messageReqArgs != null && messageReqArgs.isVoice()) {
                        FlowMonitor.getInstance().recordGroupTwo(TimeUtils.currentCalendar());
                    } else {
                        Logger.logError("ChatManager.RspHandler.messageRsp, send unKnow msg response");
                    }
                } else {
                    // A failed text send logs its content and notifies observers. Every other
                    // failure, including one with null args, is logged as a voice failure.
                    if (messageReqArgs != null && messageReqArgs.isText()) {
                        String errStr = "发送(" + messageReqArgs.getContent().toString() + ")失败！";
                        Logger.logError("ChatManager.RspHandler().MessageRsp:" + errStr);
                        notifyError();
                    } else {
                        Logger.logError("ChatManager.RspHandler().MessageRsp:发送语音消息失败!");
                        notifyError();
                    }
                }
                // Runs on success and failure alike. The dispatcher gets the args of the finished
                // request, which may be null, before sending the next queued message.
                getMessageDispatcher().sendNextMessage(messageReqArgs);
                break;

            case MessageInfoRsp:
                com.weldarix.osa.prm.core.request.SimpleRequest simpleRequest = (com.weldarix.osa.prm.core.request.SimpleRequest) rspBase;
                // 短信发送失败
                if (!simpleRequest.isSuccess()) {
                    // The codes only change the logged label. Every failed response ends in
                    // notifyError.
                    if (simpleRequest.getErrorCode() == -3) {
                        Logger.logError("ChatManager.RspHandler.MessageInfoRsp: Args_ERROR");
                    } else if (simpleRequest.getErrorCode() == -4) {
                        Logger.logError("ChatManager.RspHandler.MessageInfoRsp: NETWORK_ERROR");
                    } else if (simpleRequest.getErrorCode() == -6) {
                        Logger.logError("ChatManager.RspHandler.MessageInfoRsp: SERVER_INNER_ERROR");
                    } else {
                        Logger.logError("ChatManager.RspHandler.MessageInfoRsp: 未知错误");
                    }

                    notifyError();
                }
                break;

            case MessageStatusNotify:
                com.weldarix.osa.prm.core.notify.MessageStatusNotify msgStatusNotify = (com.weldarix.osa.prm.core.notify.MessageStatusNotify) rspBase;
                loadSessionList();

                SessionBase session = null;
                // Looks up by cuid first and falls back to the mobile number.
                if (msgStatusNotify.hasCuid())
                    session = getSessionByCuid(msgStatusNotify.getCuid());
                if (session == null && msgStatusNotify.hasMobileNo())
                    session = getSessionByMobileNo(msgStatusNotify.getMobileNo());

                // A found session handles the notification itself. Otherwise the default response
                // is sent here.
                if (session != null) {
                    ((SingleSession) session).onMessageStatusNotify(msgStatusNotify);
                } else {
                    msgStatusNotify.getStackObject().sendDefaultResponse();
                    Logger.logError("ChatManager.messageStatusNotify（）： 找不到session！, notify=" + msgStatusNotify.toString());
                }

                // The view is redrawn whether or not a session was found.
                refreshView();

                // Read receipts reach observers through notifyMessage with isArrivedStatus false.
                if (msgStatusNotify.isRead())
                    notifyMessage(msgStatusNotify.getCuid(), msgStatusNotify.getMobileNo(), false);
                break;

            case MessageStatusRsp:
                com.weldarix.osa.prm.core.request.SimpleRequest msgStatusRes = (com.weldarix.osa.prm.core.request.SimpleRequest) rspBase;
                if (msgStatusRes.isSuccess()) {
                    // A successful response carries a MessageStatusItem whose storage row id
                    // locates the session. The view is redrawn even if no session matches.
                    Object msgItemObj = msgStatusRes.getResult();
                    if (msgItemObj != null) {
                        MessageStatusItem status = (MessageStatusItem) msgItemObj;
                        SessionBase statusSession = getSessionByDbKeyId(status.getSessionDbKeyId());
                        if (statusSession != null) {
                            statusSession.onMsgReceived(status);
                        }
                        refreshView();
                    }
                } else
                    Logger.logError("SessionAdapter.messageStatusRsp，发送消息状态失败, Status=" + msgStatusRes.getErrorCode());
                break;

            case MessageOfflineRsp:
                // Success or failure, the voice id from the request's VoiceIdArgs is removed from
                // the session's downloading set. This lets a failed fetch be requested again.
                if (rspBase instanceof com.weldarix.osa.prm.core.request.SimpleRequest) {
                    com.weldarix.osa.prm.core.request.SimpleRequest offlineRsp = (com.weldarix.osa.prm.core.request.SimpleRequest) rspBase;
                    if (offlineRsp.isSuccess()) {
                        Logger.logInfo("Chatmanager.RspHandler.MessageOfflineRsp, 发起获取语音消息请求成功，等待下发数据");
                    } else {
                        Logger.logInfo("Chatmanager.RspHandler.MessageOfflineRsp, 发起获取语音消息请求失败，需要删除缓存数据");
                    }
                    Object oVoiceIdArgs = offlineRsp.getExtra();
                    if (oVoiceIdArgs != null) {
                        com.weldarix.osa.prm.core.message.VoiceIdArgs voiceIdArgs = (com.weldarix.osa.prm.core.message.VoiceIdArgs) oVoiceIdArgs;
                        SessionBase voiceSession = getSessionByCuid(voiceIdArgs.getCuid());
                        if (voiceSession == null)
                            voiceSession = getSessionByMobileNo(voiceIdArgs.getMobileNo());
                        if (voiceSession != null)
                            voiceSession.removeDownloadingVoice(voiceIdArgs.getVoiceId());

                        Logger.logInfo("Chatmanager.RspHandler.MessageOfflineRsp, 从缓存队列中删除获取离线消息的请求" + voiceIdArgs.getCuid());
                    } else {
                        Logger.logError("Chatmanager.RspHandler.MessageOfflineRsp, 获取离线消息失败: 无法得到发送请求数据");
                    }
                } else {
                    Logger.logError("Chatmanager.RspHandler.MessageOfflineRsp, 未知错误，程序可能已经异常");
                }
                break;

            default:
                break;
        }
    }

    public NotificationDataManager getNotifyDataManager() {
        if (notifyDataManager == null) {
            notifyDataManager = new NotificationDataManager(sessionList, PrmService.getInstance());
        }
        return notifyDataManager;
    }

    /**
     * Drops the history table, the storage row and the media play directory for the session's user
     * id. Each failure is only logged, and the method returns true on every path that completes.
     */
    public boolean deleteSession(SessionBase session) {
        if (!ChatCache.getInstance().getMsgHistory().dropMsgTable(session.getSessionIdString())) {
            Logger.logError("chatManager.deleteSession(): 删除消息历史表失败！");
        }

        if (!ChatCache.getInstance().getStorage().deleteSession(session.getSessionId())) {
            Logger.logError("chatManager.deleteSession(): 删除Session失败！" + "sessionDBKeyID" + "="
                    + session.getSessionIdString());
        }

        String userIdDirectory = MediaWrap.getPlayDir(((SingleSession) session).getUserId());
        if (!StringUtils.isEmpty(userIdDirectory))
            FileManager.deleteDirectory(userIdDirectory);

        // The notification badge is cancelled only when the last title notification belongs to
        // this session's storage id. This call also creates the notification manager if it does
        // not exist.
        if (getNotifyDataManager().isLastTitleNotifyBySessionDbId(session.getSessionId())) {
            BadgeUtils.cancelNotification(PrmService.getInstance());
        }

        if (deleteSessionItem(session)) {
            refreshView();
        } else {
            Logger.logError("ChatManager.deleteSession failed, session id=" + session.getSessionId());
        }

        return true;
    }

    /**
     * Counts sessions with pending messages and returns false as soon as a second one is seen. For
     * example, counts of 0, 3 and 0 return true, while 2, 0 and 1 return false at the third
     * session.
     */
    public boolean hasExactlyOneUnread() {
        if (hasSessions()) {
            int count = 0;
            synchronized (Utility.fileLock) {
                for (SessionBase session : sessionList) {
                    if (session.getPendingCount() > 0)
                        count++;
                    if (count > 1)
                        return false;
                }
            }
            if (count == 1)
                return true;
        }
        return false;
    }

    public UnSendMessageManager getMessageDispatcher() {
        if (messageDispatcher == null)
            messageDispatcher = new UnSendMessageManager();
        return messageDispatcher;
    }

    public void refreshView() {
        if (sessionAdapter != null)
            sessionAdapter.notifyDataSetChanged();
    }

    public void refreshSessions() {
        sortSessionList();
        refreshView();
    }

    /**
     * Both the local flag set by notifications and the engine's own connection state must allow
     * sending.
     */
    public boolean canSendNetData() {
        if (disconnected) {
            Logger.logInfo("ChatManager.allowSendNetData. _isDisconnected==true");
            return false;
        } else {
            if (!PrmEngine.getInstance().isConnected()) {
                Logger.logInfo("ChatManager.allowSendNetData.getClientIsLogin== false");
                return false;
            }
        }

        return true;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * The unlocked fast path skips loading when the flag is set or the list already has entries.
     * The check is repeated inside the lock for callers that raced past it.
     */
    public void loadSessionList() {
        if (sessionListLoaded || hasSessions())
            return;

        Logger.logInfo("ChatManager.loadSessionList, start loadSessionList");
        synchronized (Utility.fileLock) {
            if (!sessionListLoaded) {
                ChatCache.getInstance().getStorage().loadSessionList(sessionList);

                if (hasSessions()) {
                    int count = sessionList.size();
                    SessionBase sessionBase;
                    // Walks backwards, so removing index i does not shift entries not yet visited.
                    // For example, with three sessions where only index 2 is empty, index 2 is
                    // removed and indices 1 and 0 are still checked.
                    for (int i = count - 1; i >= 0; i--) {
                        sessionBase = sessionList.get(i);
                        // isNonEmpty() is true for a received voice and for any item with
                        // content, so every session with a message survives loading.
                        // A null entry is skipped. A session with no last item, or whose last text
                        // or sent voice is empty, is taken out of the list and deleted from storage.
                        if (sessionBase == null || (sessionBase.getLastMsgItem() != null && sessionBase.getLastMsgItem().isNonEmpty()))
                            continue;

                        Logger.logInfo("ChatManager.cleanData, remove session, name=" + sessionBase.getDisplayName());
                        sessionList.remove(i);
                        // Removes the row from storage as well, so a session dropped from the list
                        // is not loaded again on the next start.
                        ChatCache.getInstance().getStorage().deleteSession(sessionBase.getSessionId());
                    }
                }

                // Set even when storage returned nothing, so an empty list is not reloaded on
                // every notify. clearSessions resets it.
                sessionListLoaded = true;
                Logger.logInfo("ChatManager.loadSessionList。 end");
            }
        }
    }

}
