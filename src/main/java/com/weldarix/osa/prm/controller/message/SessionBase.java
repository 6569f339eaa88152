/*
 * Models one chat session as an in-memory message list that is loaded lazily from history on the
 * first getMsgList call and mirrored to ChatCache storage and history. Subclasses supply the peer
 * identity (cuid, mobile number, names) and the actual text and voice sending, while this class
 * handles status updates, resends, unread counting and voice-download bookkeeping. Every read or
 * change of msgList happens under the shared Utility.timeLock, and the list of pending voice
 * downloads is guarded by a static downloadLock. Every outgoing network call first checks
 * allowSendNetData and is skipped when it is false. The last-message accessors read the list tail
 * and fall back to an item given through setLastMsgItem, so session summaries work before the list
 * is loaded.
 */
package com.weldarix.osa.prm.controller.message;

import android.content.Context;

import com.weldarix.osa.prm.cache.ChatCache;
import com.weldarix.osa.prm.cache.MsgHistoryManager;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.ChatState;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.core.message.DeliveryArgs;
import com.weldarix.osa.prm.core.message.MessageStatusArgs;
import com.weldarix.osa.prm.core.message.VoiceIdArgs;
import com.weldarix.osa.prm.core.notify.MessageStatusNotify;
import com.weldarix.osa.prm.utils.BadgeUtils;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;
import java.util.Date;

/**
 * 会话模型
 *
 * 一次会话,可能有多个用户一起聊天，也可能只和一个好友聊天
 */
public abstract class SessionBase {
    /**
     * Static, so one lock object is shared by every session; it guards each session's
     * downloadingVoices list while that list is scanned or changed.
     */
    private static Object downloadLock = new Object();
    //数据库中表记录Id
    private int sessionId = -1;
    //每页消息的条数
    private int pageSize = 30;
    //消息列表的适配器
    protected ChatMsgAdapter chatAdapter;
    //在这次会话中，是否已经获取消息列表，默认未获取
    private boolean listLoaded = false;
    //聊天用户名
    private String userName;
    /**
     * Number of unread messages. sendUnReadMessageStatus replaces it, incrementPending and
     * decrementPending adjust it, and decrementPending never takes it below zero.
     */
    private int pendingCount;
    //消息列表
    protected ArrayList msgList = new ArrayList();
    /**
     * Voice data requests already sent to the engine, kept so the same voiceId is not requested
     * twice. It stays null until requestVoiceData first creates it.
     */
    private ArrayList downloadingVoices;
    //获取SessionItem界面多传的一个Item，用于获取最后一条消息内容
    protected MsgItemBase lastMsgItem;
    //聊天界面是否正在显示该会话
    protected boolean isChatVisible = false;
    //列表中最大消息记录数
    protected int maxMsgCount = pageSize;
    //当前消息下标索引
    protected int currentIndex = 0;

    /**
     * Set by markClosed and only read by isClosed; nothing in this class resets it.
     */
    private boolean isClosed = false;



    /**
     * 构造函数
     */
    public SessionBase() {
    }

    /**
     * Run by getMsgList before listLoaded is set, to fill msgList. clearAllMessages resets
     * listLoaded, so the next getMsgList call runs it again.
     */
    protected abstract void loadMessages();

    public abstract ChatUserId getChatUserId();

    public abstract short getCuid();

    public abstract String getFallbackName();

    public abstract String getMobileNumber();

    @SuppressWarnings("all")
    public boolean sendVoiceItem(SentVoiceItem item) {
        // The base implementation sends nothing and reports success.
        return true;
    }

    public final void saveSession() {
        // Persists the session record (pending count, last message and so on) through the cache
        // storage; called after those values change.
        ChatCache.getInstance().getStorage().updateSessionInfo(this);
    }
    /**
     * 如果list为null或Count为0，返回false
     *
     * @return boolean： 是否有SessionItem
     */
    public final boolean hasMsgItems() {
        return msgList != null && msgList.size() != 0;
    }

    /**
     * 发送未读消息的状态
     *
     * @return boolean：始终返回 true
     */
    public final boolean sendUnReadMessageStatus() {
        if (!hasMsgItems()) {
            Logger.logInfo("SessionBase.sendUnReadMessageStatus(): _msgList == null");
        } else {
            // Counts voice items that are neither read-and-sent nor failed. After the loop this
            // count becomes the new pending count; text items never add to it.
            int unreadCount = 0;// 辅助计算
            // The whole scan runs under timeLock so other threads cannot add or remove items while
            // the list is iterated.
            synchronized (Utility.timeLock) {
                for (Object obj : msgList) {
                    if (obj instanceof ReceivedTextMsgItem) {
                        ReceivedTextMsgItem itemReceived = (ReceivedTextMsgItem) obj;
                        // Text items already read and acknowledged are skipped. A fully read one
                        // only has its local status set to read, and no network message is sent.
                        if (!itemReceived.isReadAndSent()) {
                            if (itemReceived.isFullyRead()) {
                                itemReceived.markRead();
                            } else {
                                // Otherwise the item moves to the reading state, a Read status
                                // goes to the peer, and the notification tied to this message is
                                // cleared.
                                itemReceived.markReading();
                                if (allowSendNetData()) {
                                    sendMessageStatus(getCuid(),
                                            getMobileNumber(),
                                            itemReceived.getMsgId(),
                                            itemReceived.getUnreadCount(),
                                            MessageStatus.Read,
                                            ReceiveState.ReadAndSending);
                                }
                                // This only cancels the status-bar notification when it belongs to
                                // this message. The item stays in msgList, which matters because
                                // the list is still being iterated.
                                removeMessageById(itemReceived.getMsgId());
                            }
                            // The resulting status is persisted for every text item that was not
                            // yet read-and-sent, whether or not a network message went out.
                            ChatCache.getInstance().getMsgHistory().updateMsgStatus(getSessionIdString(),
                                    itemReceived.getMsgId(),
                                    itemReceived.getStatus());
                        }
                    } else if (obj instanceof VoiceMsgItem) {
                        VoiceMsgItem vItem = (VoiceMsgItem) obj;
                        if (!vItem.isReadAndSentOrSending()) {
                            if (!vItem.isReceivedFailed()) {
                                unreadCount++;
                            }
                        }

                        // Voices whose audio has not been fetched yet are queued again on the
                        // dispatcher, but only if their stored data can be restored first.
                        if (vItem.isUnReceived()) {// 如果接收语音消息还没接收语音数据
                            if (!vItem.hasVoiceData()) { // 判断语音数据是否存在
                                vItem.loadVoiceData(); // 恢复数据
                            }

                            // Checked again because loadVoiceData may not have recovered the
                            // data.
                            if (vItem.hasVoiceData()) {
                                if (allowSendNetData()) {
                                    PrmService.getInstance().getSessionManager().getMessageDispatcher().addUnSendMessage(this, vItem);
                                }
                            } else {//对方发来的语音消息item的LocalPath属性丢失，不能接收该ptt，修改消息为发送失败
                                // Without the stored data the voice cannot be fetched, so the item
                                // is marked as failed instead of being queued.
                                vItem.markDownloadFailed();
                                Logger.logError("SessionBase.processUnfinishedMessage(): \u8bed\u97f3\u6d88\u606f\u989d\u5916\u5c5e\u6027\u6570\u636e\u4e22\u5931\uff0c\u65e0\u6cd5\u63a5\u6536\uff0c\u8bbe\u7f6e\u6b64\u8bed\u97f3\u6d88\u606f\u4e3a\u5931\u8d25");
                            }
                        } else if (vItem.getReceiveState() == ReceiveState.ReadAndSending) {
                            // A Read status that was started but not confirmed is sent again. For
                            // voices, msgFlags goes in the unread-count argument slot.
                            if (allowSendNetData()) {
                                this.sendMessageStatus(this.getCuid(),
                                        this.getMobileNumber(),
                                        vItem.getMsgId(),
                                        vItem.getMsgFlags(),
                                        MessageStatus.Read,
                                        ReceiveState.ReadAndSending);
                            }
                        } else if (vItem.getReceiveState() == ReceiveState.Received) {
                            // Voices that were received but not yet read get their Received
                            // acknowledgement sent again.
                            if (allowSendNetData()) {
                                this.sendMessageStatus(this.getCuid(),
                                        this.getMobileNumber(),
                                        vItem.getMsgId(),
                                        vItem.getMsgFlags(),
                                        MessageStatus.Received,
                                        ReceiveState.Received);
                            }
                        }
                    } else if (obj instanceof SentTextMsgItem) {// 如果文本消息没发送出去，并且是自己不可用，可见的
                        SentTextMsgItem sentTextMsgItem = (SentTextMsgItem) obj;
                        // A sent text that is still outgoing is handed back to the dispatcher for
                        // another send attempt.
                        if (sentTextMsgItem.isOutgoing()) {
                            if (allowSendNetData()) {
                                PrmService.getInstance().getSessionManager().getMessageDispatcher().addUnSendMessage(this,
                                        sentTextMsgItem);
                            }
                        }
                    } else if (obj instanceof SentVoiceItem) { // 如果PTT消息没发送出去，并且自己可见的
                        SentVoiceItem sentVoiceItem = (SentVoiceItem) obj;
                        // An outgoing voice has its data restored first if missing, then is queued
                        // for sending.
                        if (sentVoiceItem.isOutgoing()) {
                            if (!sentVoiceItem.hasVoiceData()) {
                                sentVoiceItem.loadVoiceData();// 恢复数据
                            }
                            if (allowSendNetData()) {
                                PrmService.getInstance().getSessionManager().getMessageDispatcher().addUnSendMessage(this,
                                        sentVoiceItem);
                            }
                        }
                    }
                }
            }
            // Replaces the pending count rather than adding to it. For example, three unread
            // voices, one of them failed, give a count of 2.
            this.setPendingCount(unreadCount); // 未读消息的数量等于在这次发送中所统计的采集到的数量
            this.saveSession();
        }

        // The same value is returned whether or not the list was empty.
        return true;
    }

    /**
     * 清空下载语音队列，如果下载语音列表不存在直接返回
     *
     * @return boolean
     */
    public final boolean clearDownloadingVoices() {
        // 如果下载语音列表存在，就清空
        if (hasDownloadingVoices()) {
            // Cleared under downloadLock because requestVoiceData and removeDownloadingVoice
            // iterate this list under the same lock.
            synchronized (downloadLock) {
                downloadingVoices.clear();
                Logger.logInfo("SessionBase.clearDownloadVoiceColl, clear success!");
            }
        }

        return true;
    }

    /**
     * 清空会话及消息列表
     *
     * @return boolean：始终返回 true
     */
    public final boolean clearAllMessages() {
        if (hasMsgItems()) {
            synchronized (Utility.timeLock) {
                // Checked again inside the lock because another thread may have emptied or
                // replaced the list between the first check and taking the lock.
                if (hasMsgItems()) {
                    msgList.clear();
                }
            }
        }
        clearDownloadingVoices();// 清空下载语音队列
        // Resetting this flag makes the next getMsgList call run loadMessages again.
        listLoaded = false;
        return true;
    }

    /**
     * 发送对方消息信息
     *
     * @return int：提交结果码
     */
    public final int sendMsgInfo(ChatState state) {
        // The args are built even when sending is disabled; in that case nothing is sent and the
        // method returns 0.
        DeliveryArgs deliveryArgs = new DeliveryArgs(getCuid(),
                getMobileNumber(), state);
        int result = 0;
        if (allowSendNetData()) {
            // The chat state only changes which log line is written; the same engine call is made
            // either way.
            if (ChatState.Speaking == state) {
                Logger.logInfo("SessionBase.sendMsgInfo(): \u7ed9\u597d\u53cb\u53d1\u9001\u6b63\u5728\u8bf4\u8bdd!");
            } else {
                Logger.logInfo("SessionBase.sendMsgInfo(): \u7ed9\u597d\u53cb\u53d1\u9001\u8f93\u5165!");
            }
            result = PrmEngine.getInstance().sendMessageInfo(deliveryArgs);
        } else {
            Logger.logInfo("SessionBase.sendMsgInfo(): allowSendNetData() == false, cann't send Message info");
        }

        return result;
    }

    /**
     * 发送消息状态
     *
     * @return int：提交结果码
     */
    public final int sendMessageStatus(short cuid, String recvNickName, int msgId, int unreadCount, MessageStatus messageStatus, ReceiveState receiveState) {
        MessageStatusArgs msgStatusArgs = new MessageStatusArgs(cuid, recvNickName, msgId, unreadCount, messageStatus);
        // The MessageStatusItem tag records the session id, message id, message status and receive
        // state alongside the request. onMsgReceived later takes an item of this type.
        msgStatusArgs.setTag(new MessageStatusItem(getSessionId(), msgId, messageStatus, receiveState));
        // When network sending is disabled, the request is dropped and 0 is returned.
        return allowSendNetData() ? PrmEngine.getInstance().sendMessageStatus(msgStatusArgs) : 0;
    }

    /**
     * 获取聊天列表的适配器，第一次调用时创建
     *
     * @return ChatMsgAdapter： 聊天列表的适配器
     */
    public final ChatMsgAdapter getChatAdapter(Context context) {
        // Created on the first call only, with that call's context. The adapter gets the same list
        // object through getMsgList, which may trigger loadMessages. Later contexts are ignored.
        if (chatAdapter == null) {
            chatAdapter = new ChatMsgAdapter(context, getMsgList(), this);
        }
        return chatAdapter;
    }

    /**
     * 通过voiceId找会话里的语音消息
     *
     * @return VoiceItem：找到的VoiceItem，未找到时返回null
     */
    public final VoiceMsgItem findVoiceItemByVoiceId(byte[] voiceId) {
        if (!hasMsgItems()) {
            return null;
        }

        synchronized (Utility.timeLock) {
            // Searches from newest to oldest, so when several items match, the most recent one
            // wins.
            for (int i = msgList.size() - 1; i >= 0; i--) {
                MsgItemBase itemBase = (MsgItemBase) msgList.get(i);
                if (itemBase instanceof VoiceMsgItem) {
                    VoiceMsgItem item = (VoiceMsgItem) itemBase;
                    if (item.matchesVoiceId(voiceId)) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    public abstract boolean sendTextMessage(String text);

    @SuppressWarnings("all")
    public boolean matchesCuid(short cuid) {
        // The base implementation matches no cuid.
        return false;
    }

    public abstract String getUserId();

    public final void setSessionId(int value) {
        Utility.isValidRowId(value);
        sessionId = value;
    }

    /**
     * 删除消息记录
     */
    public final void removeMessage(int dbKeyId, int msgId) {
        // The database row is deleted first. The in-memory item is removed only if that succeeded,
        // and the dispatcher entry and view refresh happen only if the item was also found in the
        // list.
        boolean res = ChatCache.getInstance().getMsgHistory().deleteMsg(getSessionIdString(), dbKeyId);
        if (res) {
            res = removeMsgByMsgId(msgId);
            if (res) {
                PrmService.getInstance().getSessionManager().getMessageDispatcher().removeUnSendMessage(msgId);
                if (chatAdapter != null) {
                    chatAdapter.refreshMessages();
                }
            }
        }
    }

    /**
     * Scans from newest to oldest and removes at most one item, then recomputes time headers when
     * something was removed.
     */
    private boolean removeMsgByMsgId(int msgId) {
        if (!hasMsgItems()) {
            return false;
        }

        boolean res = false;
        synchronized (Utility.timeLock) {
            for (int i = msgList.size() - 1; i >= 0; i--) {
                Object obj = msgList.get(i);
                if (obj instanceof ReceivedTextMsgItem) {// 若接收该已读消息发送者也已阅读了
                    ReceivedTextMsgItem item = (ReceivedTextMsgItem) obj;
                    // Special case: with msgId 0, the newest received text that is already fully
                    // read is removed.
                    if (item.isFullyRead() && msgId == 0) {// 如果这条信息的阅读状态为已读，并且MsgID==0，就通这个
                        // 移除消息记录
                        msgList.remove(i);
                        res = true;
                        break;
                    }
                }
                // Every item, including a received text not taken by the special case, is then
                // matched by id; the scan stops at the first match.
                MsgItemBase item = (MsgItemBase) obj;
                if (item.isSameMsgId(msgId)) {
                    msgList.remove(i);
                    res = true;
                    // For voice items, the files named by the content and sender strings are
                    // deleted when those strings are non-empty.
                    if (obj instanceof VoiceItemBase) {
                        VoiceItemBase vItem = (VoiceItemBase) obj;
                        if (!StringUtils.isEmpty(vItem.getMsgContent())) {
                            FileManager.deleteFile(vItem.getMsgContent());
                        }
                        if (!StringUtils.isEmpty(vItem.getSender())) {
                            FileManager.deleteFile(vItem.getSender());
                        }
                    }
                    break;
                }
            }
        }

        if (res) {
            // Removing an item can change which neighbours need a time header, so all headers are
            // recomputed.
            refreshMsgDates();
        }

        return res;
    }

    /**
     * The first item always shows its time. Each later item shows its time when
     * TimeUtils.needShowTime says enough has passed since the last item that showed one, which is
     * not necessarily the one just before it. Items are only ever marked here, never unmarked.
     */
    protected final void refreshMsgDates() {
        if (hasMsgItems()) {
            Date lastDate = null;
            synchronized (Utility.timeLock) {
                int i = 0;
                for (Object obj : msgList) {
                    MsgItemBase item = (MsgItemBase) obj;
                    if (i == 0) {
                        item.markTimeShown();
                        lastDate = item.getDate();
                    } else {
                        if (TimeUtils.needShowTime(lastDate, item.getDate())) {
                            item.markTimeShown();
                            lastDate = item.getDate();
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Applies a new send status to our own message with this id, updating memory and history
     * together.
     */
    public final void changeMsgStatus(int msgId, MessageStatus status) {
        MsgItemBase msgItem = findMsgItemByMsgId(msgId);
        if (msgItem == null) {
            // When the item is not in the list, even after loading it, the status code goes
            // straight to the database.
            ChatCache.getInstance().getMsgHistory().updateMsgStatus(getSessionIdString(), msgId,
                    status.getCode(), true);
            // lastMsgItem can hold an item that is not in msgList (set through setLastMsgItem), so
            // it is patched separately to keep the session summary current.
            if (lastMsgItem != null) {
                if (lastMsgItem.isSameMsgId(msgId)) {
                    if (lastMsgItem instanceof SentVoiceItem) {
                        SentVoiceItem item = (SentVoiceItem) lastMsgItem;
                        item.setStatus(status);
                    } else if (lastMsgItem instanceof SentTextMsgItem) {
                        SentTextMsgItem item = (SentTextMsgItem) lastMsgItem;
                        item.setMsgStatus(status);
                    }
                }
            }
            Logger.logInfo("SessionBase.changeMsgStatus: \u6ca1\u627e\u5230\u53d1\u9001\u51fa\u53bb\u7684MessageItem,\u76f4\u63a5\u66f4\u65b0\u6570\u636e\u5e93\uff0cMsgId=" + msgId);
        } else {
            // Only sent text and sent voice items take a new status; other item types are left
            // unchanged but still trigger the view refresh below.
            if (msgItem instanceof SentTextMsgItem) {
                SentTextMsgItem item = (SentTextMsgItem) msgItem;
                item.setMsgStatus(status);
                ChatCache.getInstance().getMsgHistory().updateMsgStatusByItem(getSessionIdString(),
                        item);
            } else if (msgItem instanceof SentVoiceItem) {
                SentVoiceItem item = (SentVoiceItem) msgItem;
                item.setStatus(status);
                ChatCache.getInstance().getMsgHistory().updateMsgStatusByItem(getSessionIdString(),
                        item);
            }
            if (this.chatAdapter != null) {
                this.chatAdapter.refreshMessages();
            }
            // getLastMsgItem first refreshes lastMsgItem from the list tail. The session record is
            // saved only when the changed item is that last message, because only then does the
            // summary change.
            if (this.getLastMsgItem() != null) {
                if (msgItem.isSameMsgId(lastMsgItem.getMsgId())) {
                    this.saveSession();
                }
            }
        }
    }

    private MsgItemBase findMsgItemByMsgId(int msgId) {
        if (!hasMsgItems()) {
            // Runs loadMessages if the list has not been loaded yet. An already loaded but empty
            // list gives null.
            getMsgList(); // 先加载消息列表
            if (!hasMsgItems()) {
                return null;
            }
        }

        synchronized (Utility.timeLock) {
            // Searches newest first and skips null entries.
            for (int i = msgList.size() - 1; i >= 0; i--) {
                MsgItemBase item = (MsgItemBase) msgList.get(i);
                if (item != null) {
                    if (item.isSameMsgId(msgId)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public final void setLastMsgItem(MsgItemBase baseItem) {
        lastMsgItem = baseItem;
    }

    /**
     * Appends the item and decides its time header under timeLock; the adapter refresh happens
     * after the lock is released.
     */
    public final void addMsgItem(MsgItemBase baseItem, boolean callAdapterRefresh) {
        synchronized (Utility.timeLock) {
            Logger.logInfo("SessionBase.addMsgItemToColl(). curThreadName="
                    + Thread.currentThread().getName());
            msgList.add(baseItem);
            if (hasMsgItems()) {
                if (msgList.size() == 1) {
                    MsgItemBase curItemBase = (MsgItemBase) msgList.get(0);
                    curItemBase.markTimeShown();
                } else {
                    // Unlike refreshMsgDates, the new item is compared only with the item just
                    // before it, not with the last item that showed a time.
                    MsgItemBase lastItemBase = (MsgItemBase) msgList.get(msgList
                            .size() - 2);
                    MsgItemBase curItemBase = (MsgItemBase) msgList.get(msgList
                            .size() - 1);
                    // 两条消息的时间间隔需要显示时间时，标记当前消息
                    if (TimeUtils.needShowTime(lastItemBase.getDate(),
                            curItemBase.getDate())) {
                        curItemBase.markTimeShown();
                    }
                }
            }
        }

        // 刷新消息内容
        if (callAdapterRefresh) {
            if (chatAdapter != null) {
                // ArrayList.hashCode depends on the contents, so this logs when the adapter holds
                // a list with different items. It only logs and does not stop the refresh.
                if (msgList.hashCode() != chatAdapter.getMessageList().hashCode()) {
                    Logger.logError("SessionBase.addMsgItemToColl(): _msgList.hashCode() != _chatMsgAdapter.getMsgList().hashCode()");
                }
                chatAdapter.refreshMessages();
            }
        }
    }

    /**
     * Asks the engine for a voice's data once per voiceId and returns the engine's result code. A
     * null id or an id already pending returns 0 without a request.
     */
    protected final int requestVoiceData(byte[] voiceId) {
        if (voiceId == null) {
            Logger.logInfo("SessionBase.getVoiceData, voiceId==null");
            return 0;
        }

        // Created lazily on the first request.
        if (downloadingVoices == null) {
            downloadingVoices = new ArrayList();
        }

        // 如果语音消息已经在下载队列中，就不再重复请求
        synchronized (downloadLock) {
            // A voiceId that is already pending returns 0, so repeated calls do not send duplicate
            // offline requests.
            if (hasDownloadingVoices()) {
                for (Object obj : downloadingVoices) {
                    VoiceIdArgs voiceIdArgs = (VoiceIdArgs) obj;
                    if (voiceIdArgs.matchesVoiceId(voiceId)) {
                        Logger.logInfo("SessionBase.getVoiceData, \u5df2\u7ecf\u5728\u4e0b\u8f7d\u961f\u5217\u4e2d\uff0c voiceId="
                                + voiceId);
                        return 0;
                    }
                }
            }
        }

        // 如果没有这个语音消息，就可以下载了
        int result = 0;
        VoiceIdArgs vIdArgs = new VoiceIdArgs(getCuid(), getMobileNumber(),
                voiceId);
        synchronized (downloadLock) {
            // The entry is added before the request is sent, so another call for the same id made
            // meanwhile is deduplicated. removeDownloadingVoice or clearDownloadingVoices take it
            // out again.
            downloadingVoices.add(vIdArgs);
        }
        result = PrmEngine.getInstance().sendOfflineRequest(vIdArgs);
        return result;
    }

    /**
     * Handles a status reply by writing the advanced receive state to history, then to the
     * matching in-memory item.
     */
    public final void onMsgReceived(MessageStatusItem messageStatusItem) {
        final MsgHistoryManager msgHistory = ChatCache.getInstance().getMsgHistory();
        final String sessionIdString = this.getSessionIdString();
        final int msgId = messageStatusItem.getMsgId();

        ReceiveState receiveState = null;
        if (messageStatusItem == null) {
            Logger.logError("SessionBase.getReceivedMsgStatus, trans==null");
            receiveState = ReceiveState.Received;
        } else {
            // The stored state is advanced one step with nextState. setReceivedItemRead applies
            // the same advance to the in-memory item.
            receiveState = messageStatusItem.getState().nextState();
        }

        msgHistory.updateMsgStatus(sessionIdString,
                msgId, receiveState);

        // getLastMsgItem refreshes lastMsgItem from the list tail. When it returns null, only the
        // history is updated.
        if (this.getLastMsgItem() != null) {
            if (this.getLastMsgItem().isSameMsgId(messageStatusItem.getMsgId())) {
                // A match on the last message updates the list tail and saves the session, since
                // the session summary shows that message. Any other message is searched for by id.
                setReceivedItemRead(getLastItemFromList(),
                        messageStatusItem);
                ChatCache.getInstance().getStorage().updateSessionInfo(this);
            } else {
                setReceivedItemRead(findMsgItemByMsgId(messageStatusItem.getMsgId()),
                        messageStatusItem);
            }
        }
    }

    /**
     * Only received text and received voice items change state; any other item type is left as it
     * is.
     */
    private static void setReceivedItemRead(MsgItemBase msgItem,
                                            MessageStatusItem messageStatusItem) {
        if (msgItem == null || messageStatusItem == null) {
            Logger.logInfo("SessionBase.setReceivedItemIsRead \u627e\u4e0d\u5230item \u6216 trans == null");
            return;
        }

        if (msgItem instanceof ReceivedTextMsgItem) {
            ReceivedTextMsgItem textItemReceived = (ReceivedTextMsgItem) msgItem;
            textItemReceived.setStatus(messageStatusItem.getState().nextState());
        } else if (msgItem instanceof VoiceMsgItem) {
            VoiceMsgItem voiceMsgItem = (VoiceMsgItem) msgItem;
            voiceMsgItem.setReceiveState(messageStatusItem.getState().nextState());
        }
    }

    private MsgItemBase getLastItemFromList() {
        if (this.hasMsgItems()) {
            synchronized (Utility.timeLock) {
                // Reads the tail under timeLock so the size and index cannot change between the
                // two calls.
                return (MsgItemBase) msgList.get(msgList.size() - 1);
            }
        }

        return null;
    }

    public final void onStatusNotify(MessageStatusNotify notify) {
        int msgId = notify.getMsgId();
        MessageStatus status = notify.getStatus();
        // The status attribute is optional; a notify without it changes no message.
        if (status != null)
            changeMsgStatus(msgId, status);
    }

    public final void setChatVisible(boolean isChatVisible) {
        this.isChatVisible = isChatVisible;
    }

    public final void setPendingCount(int pendingCount) {
        // Only a different value is stored.
        if (this.pendingCount != pendingCount) {
            this.pendingCount = pendingCount;
            PrmService.getInstance();
        }
    }

    /**
     * Removes the first pending request whose voiceId matches; no other entry is affected.
     */
    public final void removeDownloadingVoice(byte[] voiceId) {
        if (this.hasDownloadingVoices()) {
            synchronized (downloadLock) {
                for (Object obj : downloadingVoices) {
                    VoiceIdArgs voiceIdArgs = (VoiceIdArgs) obj;
                    if (voiceIdArgs.matchesVoiceId(voiceId)) {
                        if (downloadingVoices.remove(voiceIdArgs)) {
                            Logger.logInfo("SessionBase.receivedVoiceData, \u4ecedowning\u961f\u5217\u4e2d\u5220\u9664\u8bed\u97f3\u6d88\u606f\u8bf7\u6c42\uff0c\u5220\u9664\u6210\u529f\uff0c voiceId="
                                    + voiceId);
                        } else {
                            Logger.logInfo("SessionBase.receivedVoiceData, \u4ecedowning\u961f\u5217\u4e2d\u5220\u9664\u8bed\u97f3\u6d88\u606f\u8bf7\u6c42\uff0c\u5220\u9664\u5931\u8d25\uff0c voiceId="
                                    + voiceId);
                        }

                        // Stopping right after the removal is required: continuing to iterate an
                        // ArrayList changed during a for-each loop throws
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
    }

    public abstract boolean sendVoiceMessage(String contactName);

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    // 判断指定消息id是否时最后一条消息
    public final boolean isLastMsgItem(int msgId) {
        // Compares only against the current list tail. lastMsgItem is not consulted, so an empty
        // list gives false.
        synchronized (Utility.timeLock) {
            if (this.hasMsgItems()) {
                MsgItemBase curItemBase = (MsgItemBase) msgList
                        .get(msgList.size() - 1);

                return curItemBase.isSameMsgId(msgId);
            }
        }

        return false;
    }

    // 该消息是最后一条通知时，清除状态栏通知
    public static boolean removeMessageById(int msgId) {
        // Static and list-independent: it only cancels the status-bar notification when the notify
        // data manager reports this message id for an open session. It always returns true.
        if (PrmService.getInstance().getSessionManager().getNotifyDataManager().isOpenLastNotifyDataSession(msgId)) {
            BadgeUtils.cancelNotification(PrmService.getInstance());
        }
        return true;
    }

    public boolean matchesMobileNo(String userId) {
        // The base implementation matches no mobile number.
        return false;
    }

    public final boolean isSameSession(int value) {
        // Requires the stored id to pass isValidRowId before comparing it with the given value.
        return Utility.isValidRowId(sessionId) && this.sessionId == value;
    }

    /**
     * Returns the last item's time string, or "" when there is no item at all.
     */
    public final String getLastMsgTime() {
        // refreshLastMsgItem prefers the list tail and otherwise keeps the item set through
        // setLastMsgItem, so this works before the list is loaded.
        refreshLastMsgItem();
        if (lastMsgItem != null) {
            return lastMsgItem.getTimeString();
        }
        return "";
    }

    public final Date getLastMsgDate() {
        // Returns null when neither the list nor setLastMsgItem supplied an item.
        refreshLastMsgItem();
        if (lastMsgItem != null) {
            return lastMsgItem.getDate();
        }
        return null;
    }

    /**获取SessionItem界面多传的一个Item，用于获取最后一条消息内容
     * @return ItemBase
     */
    public final MsgItemBase getLastMsgItem() {
        // Same rule as refreshLastMsgItem: the list tail wins when present, otherwise the
        // previously stored item is returned, which may be null.
        MsgItemBase lastItem = getLastItemFromList(); // 传Item数据
        if (lastItem != null) {
            lastMsgItem = lastItem;
            return lastMsgItem;
        } else {
            return lastMsgItem;// 多传一个Item，用于获取最后一条消息内容
        }
    }

    public final MessageType getLastMsgType() {
        refreshLastMsgItem();
        // Text is the fallback type when there is no last item at all.
        MessageType type = MessageType.Text;
        if (lastMsgItem != null) {
            type = lastMsgItem.getMsgType();
        }
        return type;
    }

    public final String getLastMsgContent() {
        refreshLastMsgItem();
        String msgContent = "";
        if (lastMsgItem == null) {
            msgContent = "";
        } else if (lastMsgItem instanceof SentTextMsgItem || lastMsgItem instanceof ReceivedTextMsgItem) {
            TextItemBase item = (TextItemBase) lastMsgItem;
            msgContent = item.getMsgContent();
        } else if (lastMsgItem instanceof VoiceMsgItem || lastMsgItem instanceof SentVoiceItem) {
            msgContent = lastMsgItem.getMsgContent();
        }

        return msgContent;
    }

    /**
     * Never clears lastMsgItem to null: an empty list keeps whatever item was stored before.
     */
    private void refreshLastMsgItem() {
        MsgItemBase lastItem = getLastItemFromList();
        if (lastItem != null) {
            lastMsgItem = lastItem;
        }
    }

    public final int getSessionId() {
        Utility.isValidRowId(sessionId);// sessionId合法性检测
        return sessionId;
    }

    public final String getSessionIdString() {
        Utility.isValidRowId(sessionId);
        // This string form is the key used for every history lookup in this class.
        return String.valueOf(sessionId);
    }

    public final int getPendingCount() {
        return pendingCount;
    }

    /**
     * 未读消息+1
     */
    public final void incrementPending() {
        // Unlike decrementPending, this neither saves the session nor refreshes the view.
        pendingCount++;
        PrmService.getInstance();
    }

    /**
     * 未读消息-1
     */
    public final void decrementPending() {
        // The count stops at zero. Each actual decrement refreshes the session view and persists
        // the new count.
        if (pendingCount > 0) {
            pendingCount--;
            PrmService.getInstance();
            PrmService.getInstance().getSessionManager().refreshView();
            saveSession();
        }
    }

    /**
     * 返回最后一条消息是否为发送类型.
     *
     * @return boolean
     */
    public final boolean isLastMsgSendType() {
        refreshLastMsgItem();
        if (lastMsgItem == null) {
            Logger.logError("SessionBase.getIsSendMsgType(), _lastMsgItemBase == null");
            return false;
        } else {
            // True when the last message was sent by this user; false when there is no item.
            return lastMsgItem.isSelfSent();
        }
    }

    public final MessageStatus getLastMsgStatus() {
        refreshLastMsgItem();
        // NotSend is the fallback both when there is no item and as the starting value.
        MessageStatus messageStatus = MessageStatus.NotSend;
        if (lastMsgItem == null) {
            Logger.logError("SessionBase.getMessageStatus(), _lastMsgItemBase == null");
            messageStatus = MessageStatus.NotSend;
        } else {
            messageStatus = lastMsgItem.getSendState();
        }
        return messageStatus;
    }

    public final int getLastMsgIntStatus() {
        refreshLastMsgItem();
        if (lastMsgItem == null) {
            Logger.logError("SessionBase.getIntMsgStatus(), _lastMsgItemBase == null");
            return MessageStatus.NotSend.getCode();
        } else if (lastMsgItem.isSelfSent()) { // 自己发送的消息.
            return lastMsgItem.getSendState().getCode();
        } else {
            if (lastMsgItem instanceof VoiceMsgItem) {
                return ((VoiceMsgItem) lastMsgItem).getReceiveState().getCode();
            } else if (lastMsgItem instanceof ReceivedTextMsgItem) {
                return ((ReceivedTextMsgItem) lastMsgItem).getStatus().getCode();
            } else {
                Logger.logInfo("SessionBase.getIntMsgStatus() \u672a\u77e5\u6d88\u606fItem");
                return MessageStatus.NotSend.getCode();
            }
        }
    }

    public final double getLastVoiceDuration() {
        refreshLastMsgItem();
        // Stays 0 when there is no last item or when it is not a voice item.
        double dur = 0;
        if (lastMsgItem == null) {
            Logger.logError("SessionBase.getVoiceDur(), _lastMsgItemBase == null");
        } else {
            if (lastMsgItem instanceof VoiceItemBase) {
                // Returns the item's duration. It returns 0 for non-voice
                // items or when there is no item.
                dur = ((VoiceItemBase) lastMsgItem).getDuration();
            }
        }
        return dur;
    }

    public final void markClosed() {
        isClosed = true;
    }

    public final boolean isClosed() {
        return this.isClosed;
    }

    public final String getDisplayName() {
        // Priority order: userName, then a non-blank mobile number, then the fallback name.
        if (StringUtils.isEmpty(userName)) {
            if (Utility.isNotBlank(getMobileNumber())) {
                return getMobileNumber();
            }
            return getFallbackName();
        }
        return userName;
    }

    @Override
    public String toString() {
        // Builds a short debug string from the display name and user id.
        final StringBuffer buf = new StringBuffer(64);
        buf.append("name=" + getDisplayName()).append(
                ";userId=" + getUserId());
        return buf.toString();
    }

    public static boolean allowSendNetData() {
        // Every outgoing network call in this class checks this first; a false result is logged
        // each time it is checked.
        boolean value = PrmService.getInstance().getSessionManager().canSendNetData();
        if (!value) {
            Logger.logInfo("SessionBase.allowSendNetData: allowSendNetData() == false!");
        }
        return value;
    }

    private boolean hasDownloadingVoices() {
        // Both a list that was never created and an empty list count as having no pending
        // downloads.
        return this.downloadingVoices != null
                && this.downloadingVoices.size() != 0;
    }

    public final boolean isListLoaded() {
        return listLoaded;
    }

    /**
     * 获得历史消息记录
     */
    public final ArrayList getMsgList() {
        // loadMessages runs before the flag is set, so if it throws, the next call tries loading
        // again.
        if (!listLoaded) {
            loadMessages();
            listLoaded = true;
        }
        if (msgList == null) {
            // A null list is replaced with an empty one, so callers and the adapter always get a
            // non-null list.
            msgList = new ArrayList();
        }
        return msgList;
    }
}
