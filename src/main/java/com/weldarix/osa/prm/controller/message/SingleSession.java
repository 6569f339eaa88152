/*
 * Handles one single chat session, identified either by a short cuid or by a user id string. It
 * turns incoming core notifications into message items and outgoing text or voice into core
 * requests. Received text and voice first pass isDuplicateReceived, then become items that are
 * added to the session list, stored through ChatCache, answered on the notify's stack object and
 * surfaced through handleReceivedMessage. handleReceivedMessage either posts a user notification
 * with a pending count or refreshes the visible chat. Sending builds MessageArgs and a sent item
 * that share a tick-based id, stores the item, and reaches PrmEngine only when allowSendNetData()
 * allows it.
 */
package com.weldarix.osa.prm.controller.message;

import android.app.Activity;

import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.activities.ChatActivity;
import com.weldarix.osa.prm.cache.ChatCache;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.controller.ScreenCheckReceiver;
import com.weldarix.osa.prm.controller.contact.ContactInfo;
import com.weldarix.osa.prm.core.CoreUtil;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.MessageStatus;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.core.message.MessageArgs;
import com.weldarix.osa.prm.core.message.VoiceDataArgs;
import com.weldarix.osa.prm.core.notify.MessageNotify;
import com.weldarix.osa.prm.core.notify.MessageStatusNotify;
import com.weldarix.osa.prm.utils.FlowMonitor;
import com.weldarix.osa.prm.utils.MediaWrap;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;

/**
 * 处理聊天中与服务号的单聊
 */
public final class SingleSession extends SessionBase {
    /**
     * Prefix for the log lines in this class; messages are appended straight after it with no
     * separator.
     */
    private String tag = "SingleSession";
    /**
     * Short contact id; when valid it takes precedence over userId in getUserId, and it is what
     * matchesCuid compares.
     */
    private short cuid;
    /**
     * Set from an 11-character value in setUserId, from setMobileNo, or lazily from the contact's
     * phone number in getMobileNumber.
     */
    private String userId;
    /**
     * Scan limit for isDuplicateReceived: the counter starts at 1, so the scan ends after the
     * tenth received text or voice item has been checked.
     */
    private int maxScanDepth = 10;

    @Override
    public final short getCuid() {
        return cuid;
    }

    /**
     * Compares only against the userId field, not getUserId(), so a session known only by its cuid
     * never matches; a blank argument or a blank userId gives false.
     */
    @Override
    public final boolean matchesMobileNo(String name) {
        boolean accepts = false;
        if (Utility.isNotBlank(name) && Utility.isNotBlank(userId)) {
            accepts = userId.equals(name);
        }
        return accepts;
    }

    /**
     * 接受收到的语音数据包 [1] 用消息id检查消息是否已经收到，重排时过滤 如果消息已经收到过，则不处理 [2]
     * 如果是一条新的语音消息，则增加一个语音Item，添加到Session的多消息集合中 加入时，填上部分属性，是告之用户消息已到达 [3]
     * 如果存在，则更新消息的部分语音数据，进行语音接收操作 [4] 如果收到文本消息(排重完成后)，同时也触发收到新消息通知， 以便界面通知用户(震动/播放接受声音
     * 消息/状态栏闪动图标)
     */
    public MsgItemBase receiveVoiceMessage(MessageNotify notify) {
        // Returns the new or updated VoiceMsgItem, or null for a duplicate, for an existing item
        // when storage is not mounted, or for an existing item whose notify carries no voice data.
        MsgItemBase item = null;

        // 1, 排重机制
        if (isDuplicateReceived(notify)) {
            // A duplicate is still answered with a Received status response before null is
            // returned.
            notify.getStackObject().sendStatusResponse(MessageStatus.Received);
            Logger.logInfo(tag
                    + "receivedVoiceMsgItem.checkExistsReceivedMsg. \u63a5\u6536\u5230\u8bed\u97f3\u6d88\u606f\u901a\u77e5\uff0c\u4f46\u662f\u6392\u91cd\u6389");
            return item;
        }
        // 2, 查询语音消息是否存在，没有则新建一条
        item = findVoiceItemByVoiceId(notify.getVoiceBytes());
        if (item == null) {
            VoiceMsgItem newVoiceItem = new VoiceMsgItem();
            newVoiceItem.copyFromNotify(notify, getUserId(), getDisplayName());
            item = newVoiceItem;
            // The item enters the in-memory list before any database write, so it stays there even
            // if the inserts below fail.
            addMsgItem(item, false);
            this.lastMsgItem = newVoiceItem;
            FlowMonitor.getInstance().recordGroupThree(TimeUtils.currentCalendar());
            // The session row must exist before the message row can be inserted under
            // getSessionIdString().
            if (ensureSessionSaved()) {
                int dbkeyId = ChatCache
                        .getInstance()
                        .getMsgHistory()
                        .addMsg(newVoiceItem, getSessionIdString(),
                                getUserId());
                if (Utility.isValidRowId(dbkeyId)) {
                    item.setDbKeyId(dbkeyId);
                    // The SendCompleted response and the request for the voice data are both
                    // skipped when storage is not mounted, leaving the item without voice data.
                    if (FileManager.isExternalStorageMounted()) {
                        // 保证应答发送
                        notify.getStackObject()
                                .sendStatusResponse(MessageStatus.SendCompleted);
                        requestVoiceData(newVoiceItem.getAudioData());
                    }
                } else {
                    Logger.logError(tag
                            + ".receivedVoiceMsgItem\uff1a \u63d2\u5165\u8bed\u97f3\u6d88\u606f\u5230\u6570\u636e\u4e2d\u5931\u8d25");
                }
            } else {
                Logger.logError(tag
                        + ".receivedVoiceMsgItem\uff1a \u521b\u5efaSession\u5931\u8d25\uff0c\u53ef\u80fd\u4f1a\u4e22\u8bed\u97f3\u6d88\u606f");
            }
            // Runs whether or not the database steps above succeeded; with raisePendingCount true,
            // the new voice message adds to the pending count unless it is shown in a visible
            // chat, where handleReceivedMessage counts it anyway because it is voice.
            handleReceivedMessage(notify, true);
            ChatCache.getInstance().getStorage().updateSessionInfo(this);
        }
        // 4,更新语音消息(分段)
        else {
            // Assumes findVoiceItemByVoiceId yields a VoiceMsgItem; any other type would throw
            // ClassCastException here.
            VoiceMsgItem voiceItem = (VoiceMsgItem) item;
            if (notify.hasVoiceData()) {
                if (FileManager.isExternalStorageMounted()) {
                    // 将消息的语音数据，更新到语音消息中
                    voiceItem.copyVoiceData(notify, getUserId());
                    // 查询是否语音结束，如果是结束则持久化语音到DB
                    if (notify.isVoiceIncomplete()) {
                        float secs = Utility.getAmrDuration(voiceItem
                                .getFilePath());
                        voiceItem.setDuration(secs);
                        // 计算语音波形数据，写入到本地缓存，同时UI显示一个接受语音的消息
                        voiceItem.getWaveData();
                        // 更新session相关
                        ChatCache.getInstance().getStorage()
                                .updateSessionInfo(this);
                        boolean voiceSaved = ChatCache.getInstance().getMsgHistory()
                                .updateVoiceMsg(getSessionIdString(),
                                        voiceItem);
                        if (voiceSaved) {
                            Logger.logInfo(tag
                                    + "receivedVoiceMsgItem: sendMessageStatus, msgId= "
                                    + voiceItem.getMsgId());
                            // Uses the session's own cuid and getMobileNumber(), not the values
                            // carried by the notify, unlike the Read status sent in
                            // handleReceivedMessage.
                            sendMessageStatus(cuid, getMobileNumber(),
                                    item.getMsgId(),
                                    voiceItem.getMsgFlags(),
                                    MessageStatus.Received,
                                    ReceiveState.Received);
                        } else {
                            Logger.logError(tag
                                    + "receivedVoiceMsgItem: updateReceivedVoiceStatus \u72b6\u6001\u5931\u8d25\uff01 ");
                        }
                        // 聊天界面可见时刷新列表
                        if (isChatVisible) {
                            if (chatAdapter != null) {
                                chatAdapter.refreshMessages();
                            }
                        }
                    } else {
                        // 更新(完成)以上数据
                        ChatCache
                                .getInstance()
                                .getMsgHistory()
                                .updateVoiceData(voiceItem.getMsgId(),
                                        voiceItem.getVoiceData());
                        // 保证应答发送
                        notify.getStackObject()
                                .sendStatusResponse(MessageStatus.SendCompleted);
                        Logger.logInfo(tag + "receivedVoiceMsgItem: \u6536\u5230voice\uff0c seq="
                                + notify.getVoiceDuration());
                    }

                } else {
                    Logger.logError(tag
                            + ".SingleSession(), item!=null sdcard unWritable\uff0c\u4e0d\u80fd\u7f13\u5b58\u5230\u672c\u5730\u6587\u4ef6\u4e2d");
                    // Null tells the caller that nothing usable arrived, although the item stays
                    // in the session list.
                    item = null;
                }

            } else {
                if (FileManager.isExternalStorageMounted()) {
                    // 保证应答发送
                    notify.getStackObject().sendStatusResponse(MessageStatus.SendCompleted);
                    // 已有消息但没有语音数据，需要重新接收
                    requestVoiceData(voiceItem.getAudioData());
                    Logger.logInfo(tag
                            + ".SingleSession(), item!=null \u4f46\u662f voice data == null\uff0c \u7ee7\u7eed\u4e0b\u8f7d");
                } else {
                    Logger.logError(tag
                            + ".SingleSession(), item!=null sdcard unWritable\uff0c \u4e0d\u7ee7\u7eed\u4e0b\u8f7d");
                }
                // Both no-data cases return null; when storage is mounted the data is requested
                // again with the item's audio data.
                item = null;
            }
        }
        return item;
    }

    /**
     * In the background, or in the foreground while this session's chat is not showing, it may
     * raise the pending count and then posts a notification. In a visible chat it plays the
     * incoming sound, may send a Read status for text, and refreshes the adapter.
     */
    private void handleReceivedMessage(MessageNotify notify,
            boolean raisePendingCount) {
        // 判断Activity是否处于可见状态
        boolean chatVisible = false;
        // The background check comes first, so a chat flagged as visible still gets a notification
        // while the app is in the background.
        if (ActivityStack.getInstance().isInBackground()) {
            if (raisePendingCount) {
                incrementPending(); // 数量累加 +1
            }

            Logger.logInfo(tag + "receivedMessage().backgroupnd"); // 放入了后台
            // 发送通知
            notifyUser(notify);
        } else {
            // 1 判断是否在聊天窗口向用户显示消息
            if (isChatVisible) {
                chatVisible = true;
            } else {
                // Falls back to the top activity: if it is a ChatActivity holding this session id,
                // the session's isChatVisible flag is set as well, not only the local variable.
                Activity activity = ActivityStack.getInstance()
                        .getCurrentActivity();
                // 如果当前Activity为ChatActivity
                if (null != activity
                        && activity instanceof ChatActivity
                        && ((ChatActivity) activity)
                                .hasActiveSession(getSessionId())) {
                    this.isChatVisible = true;
                    chatVisible = true;
                }
            }

            // Activity不可见
            if (!chatVisible) {
                if (raisePendingCount) {
                    incrementPending(); // 数量累加 +1
                }

                Logger.logInfo(tag + "receivedMessage().forekgroupnd");
                // 发送通知
                notifyUser(notify);
            } else {
                // In a visible chat, voice still counts as pending even when
                // raisePendingCount is false, while text does not.
                if (notify.isVoice()) {
                    incrementPending();
                }
                // The incoming sound is skipped while MediaWrap reports that something is playing.
                if (!MediaWrap.getInstance().isPlaying()) {
                    // 播放收到消息的声音
                    Utility.playMessageIn(PrmService.getInstance());
                }
                if (notify.isText()) {
                    // A Read status is sent for text only while the screen is on, using the
                    // notify's own cuid, mobile number, id and flags.
                    if (ScreenCheckReceiver.isScreenOn) {
                        sendMessageStatus(notify.getCuid(), notify.getMobileNo(),
                                notify.getMsgId(), notify.getMsgFlags(),
                                MessageStatus.Read,
                                ReceiveState.ReadAndSending);
                    }
                }
                if (chatAdapter != null) {
                    // 刷新列表
                    chatAdapter.refreshMessages();
                }
            }
        }
    }

    /**
     * Sends an existing item again under its own msg id; nothing is added to the list or the
     * database, and true is returned whether or not allowSendNetData() let the request through.
     */
    public boolean sendTextItem(SentTextMsgItem item) {
        MessageArgs args = new MessageArgs(cuid, userId, item.getMsgId(),
                MessageType.Text, item.getMsgContent());
        args.setSessionId(getSessionId());
        if (allowSendNetData()) {
            PrmEngine.getInstance().sendTextMessage(args);
        }
        return true;
    }

    @Override
    public boolean sendVoiceItem(SentVoiceItem item) {
        // Like sendTextItem, this only re-sends; it reads the voice bytes from the item's file and
        // always returns true.
        MessageArgs args = new MessageArgs(cuid, userId, item.getMsgId(),
                MessageType.Voice, item.getFilePath());
        String filePath = item.getFilePath();
        // The duration is truncated and then incremented, so 2.7 seconds gives 3 and exactly 2.0
        // also gives 3; sendVoiceMessage uses the same rule.
        int len = (int) item.getDuration() + 1;
        byte[] voiceBytes = FileManager.readFileBytes(filePath);
        args.setContent(new VoiceDataArgs(args, voiceBytes, len));
        args.setSessionId(getSessionId());
        // The item's audio data is passed on as the voice id.
        args.setVoiceId(item.getAudioData());
        if (allowSendNetData()) {
            // This path hands the voice request to sendVoiceMessage, not sendTextMessage as the text
            // path does.
            PrmEngine.getInstance().sendVoiceMessage(args);
        }

        return true;
    }

    /**
     * 发送文本消息，并加入到当前会话
     *
     * @param text
     *            文本内容
     * @return
     */
    @Override
    public boolean sendTextMessage(String text) {
        // 当前系统的tick数
        int ticks = Utility.currentTimeTicks();
        // 创建一个核心库消息参数
        MessageArgs args = new MessageArgs(cuid, userId, ticks,
                MessageType.Text, text);
        args.setSessionId(getSessionId());

        // The tick value is reused as the item's msg id, so the local item and the core message
        // share one id.
        SentTextMsgItem sendMsg = new SentTextMsgItem();
        lastMsgItem = sendMsg;
        sendMsg.setContent(text);
        // Every sent text gets the same fixed one-character string as extra info.
        sendMsg.setExtraInfo("\u6211");
        sendMsg.setMsgId(ticks);

        // 加入到消息列表
        addMsgItem(sendMsg, true);
        // The item is added to the list and the session info is updated before the message insert;
        // failures in either database step are only logged, and the message is still sent and true
        // returned.
        if (!ChatCache.getInstance().getStorage().updateSessionInfo(this)) {
            Logger.logError("SingleSession.sendTextMessage(): updateSessionInfo == FALSE");
        }
        sendMsg.dbKeyId = ChatCache.getInstance()
                .getMsgHistory()
                .addTextMsg(sendMsg, getSessionIdString(), getUserId());
        if (!Utility.isValidRowId(sendMsg.dbKeyId)) {
            Logger.logErrorTagged("SingleSession.sendTestMessage",
                    "DB: insert failed");
        }
        // 如果锁定用户可以发送数据或者可以连接数据线程
        if (allowSendNetData()) {
            // 提交数据至核心库
            PrmEngine.getInstance().sendTextMessage(args);
        }
        return true;
    }

    @Override
    public boolean sendVoiceMessage(String filePath) {
        // A missing file is the only case that returns false, and no item is created then.
        if (!FileManager.fileExists(filePath)) {
            Logger.logError(tag
                    + ".SingleSession.sendVoiceMessage() filePath== null");
            return false;
        }
        int ticks = Utility.currentTimeTicks();
        // A new random 16-byte voice id is shared by the core args and the item key.
        byte[] voiceId = CoreUtil.randomBytes(16);
        // 创建一个核心库消息参数
        MessageArgs args = new MessageArgs(cuid, userId, ticks,
                MessageType.Voice, filePath);
        byte[] voiceBytes = FileManager.readFileBytes(filePath);
        // 语音时长
        float len = Utility.getVoiceDuration(voiceBytes);
        args.setContent(new VoiceDataArgs(args, voiceBytes, (int) len + 1));
        args.setVoiceId(voiceId);
        args.setSessionId(getSessionId());

        SentVoiceItem voiceItem = new SentVoiceItem();
        voiceItem.setContent(filePath);
        voiceItem.setMsgId(ticks);
        voiceItem.setKey(voiceId);
        // 设置声音
        voiceItem.setDuration(len);
        lastMsgItem = voiceItem;
        // 加入到消息列表
        addMsgItem(voiceItem, true);
        voiceItem.getWaveData();
        // As with text, a failed session update or insert is only logged; the voice is still sent.
        if (!ChatCache.getInstance().getStorage().updateSessionInfo(this)) {
            Logger.logError("SingleSession.sendVoiceMessage(): updateSessionInfo == FALSE");
        }
        voiceItem.dbKeyId = ChatCache.getInstance()
                .getMsgHistory()
                .addMsg(voiceItem, getSessionIdString(), getUserId());
        if (!Utility.isValidRowId(voiceItem.dbKeyId)) {
            Logger.logErrorTagged("SingleSession.sendVoiceMessage",
                    "DB: insert failed");
        }
        // 如果锁定用户可以发送数据或者可以连接数据线程
        if (allowSendNetData()) {
            // 提交核心库
            PrmEngine.getInstance().sendVoiceMessage(args);
        }
        return true;
    }

    /**
     * 接收到得文本消息通知
     *
     * @param notify
     *            该消息的要解析的文本数据
     */
    public MsgItemBase receiveTextMessage(MessageNotify notify) {
        MsgItemBase item = null;

        // 1, 排重机制
        if (isDuplicateReceived(notify)) {
            // A duplicate is answered with Received and yields null.
            notify.getStackObject().sendStatusResponse(MessageStatus.Received);
            return null;
        }

        // 2, 不是文本消息则返回空
        if (!notify.isText()) {
            // A non-text notify returns null with no status response, unlike the duplicate case.
            Logger.logError("SingleSession.receivedTextMessage, \u6536\u5230\u7684\u4e0d\u662ftext\u7c7b\u578b\u6d88\u606f");
            return null;
        }

        ReceivedTextMsgItem receivedItem = new ReceivedTextMsgItem();
        receivedItem.copyFromCoreMessage(notify, getDisplayName());

        // The new item becomes lastMsgItem before it is stored, so session info written later
        // reflects it.
        lastMsgItem = receivedItem;
        item = lastMsgItem;
        // 添加至Session的消息队列， 添加到消息UI列表
        addMsgItem(item, false);

        // 插入至数据库
        if (ensureSessionSaved()) {
            // The Received response goes out only after a valid row id comes back; if either
            // insert fails, the notify is left unanswered while the item stays in memory and is
            // still surfaced below.
            int dbkeyId = ChatCache
                    .getInstance()
                    .getMsgHistory()
                    .addTextMsg((ReceivedTextMsgItem) item, getSessionIdString(),
                            getUserId());
            if (Utility.isValidRowId(dbkeyId)) {
                item.setDbKeyId(dbkeyId);
                // 消息已经插入本地数据库，说明该数据包以收到，此时可以发送应答，收到
                notify.getStackObject().sendStatusResponse(MessageStatus.Received);
            }
        }

        // 设置通知及数量累计
        if (receivedItem.isReadOrReading()) {
            // 1,通知          2,通知后累计
            handleReceivedMessage(notify, false);
        } else {
            // 1,通知         2,累计后通知
            handleReceivedMessage(notify, true);
        }

        // Session info is updated whatever the database results above were.
        ChatCache.getInstance().getStorage().updateSessionInfo(this);
        return item;
    }

    @Override
    public String getMobileNumber() {
        // When userId is blank and cuid is valid, fills userId from the buddy contact's phone
        // number and keeps it, so later calls and matchesMobileNo see it; the result can still be
        // null or blank.
        if (!Utility.isNotBlank(userId)) {
            if (Utility.isValidCuid(cuid)) {
                PrmService service = PrmService.getInstance();
                ContactInfo contact = service.getBuddyManager().findById(
                        cuid);
                if (null != contact) {
                    if (Utility.isNotBlank(contact.getTelNum())) {
                        userId = contact.getTelNum();
                    }
                } else {
                    Logger.logInfo("SingleSession.getMobileNoFromContacts. contact == null");
                }
            } else {
                Logger.logInfo("SingleSession.getMobileNoFromContacts, cuid=0");
            }
        }
        return userId;
    }

    /**
     * Built from cuid and userId on the first call and then reused, so later setCuid, setUserId or
     * getMobileNumber changes do not reach it.
     */
    private ChatUserId chatUserId;

    @Override
    public ChatUserId getChatUserId() {
        if (chatUserId == null) {
            chatUserId = new ChatUserId(cuid, userId);
        }
        return chatUserId;
    }

    @Override
    public String getFallbackName() {
        // The cuid as decimal text, for example cuid 1234 gives "1234", whether or not it is
        // valid.
        return String.valueOf(cuid);
    }

    @Override
    public boolean matchesCuid(short otherCuid) {
        // Two invalid cuids never match, even when they are equal.
        boolean matches = false;
        if (Utility.isValidCuid(cuid) && Utility.isValidCuid(otherCuid)) {
            matches = cuid == otherCuid;
        }
        return matches;
    }

    /**
     * 确保会话已写入数据库
     *
     * @return
     */
    private boolean ensureSessionSaved() {
        // Inserts only when the current session id is not a valid row id, so repeated calls reuse
        // the existing row; the id returned by the insert is stored even when it is invalid, and
        // false is returned in that case.
        if (!Utility.isValidRowId(getSessionId())) {
            setSessionId(ChatCache.getInstance().getStorage()
                    .insertSessionInfo(this));
            if (!Utility.isValidRowId(getSessionId())) {
                Logger.logError(tag + "ReceivedTextMessage: _dbKeyId == -1");
                return false;
            }
        }
        return true;
    }

    /**
     * 消息是否已经收到, 1，如果存在文本消息 ，所有的系统消息直接过滤 2，不是文本消息对于指定范围内消息ID做排重过滤
     */
    private boolean isDuplicateReceived(MessageNotify notify) {
        // An empty list is first filled from history through getMsgList(), so stored messages are
        // checked too; if it is still empty, nothing counts as a duplicate.
        if (!hasMsgItems()) {
            Logger.logInfo(tag
                    + "checkExistsReceivedMsg() _msgList == null, load history msg list");
            getMsgList();
        }

        if (!hasMsgItems()) {
            return false;
        } else {
            // Whenever the session holds any items, a plain-text notify is treated as a duplicate
            // whatever its id.
            if (notify.isPlainText()) {
                Logger.logInfo(tag
                        + "checkExistsReceivedMsg(): \u6587\u672c\u6d88\u606f\u6709\u6536\u5230\uff0c\u518d\u6536\u5230\u7cfb\u7edf\u6d88\u606f\u9700\u8981\u6392\u91cd\u6389\uff0c\u6d88\u606f\u5185\u5bb9:"
                        + notify.getContent());
                return true;
            } else {
                // Counts only received text and voice items; items of other types are passed over
                // without counting. With maxScanDepth at 10, the count reaches 11 after the tenth
                // counted item and the scan returns false.
                int count = 1; // 有效的检查范围

                // Walks from the end of the list backwards.
                for (int index = msgList.size() - 1; index >= 0; index--) {
                    MsgItemBase item = (MsgItemBase) msgList.get(index);

                    if (null != item
                            && item instanceof ReceivedTextMsgItem) {
                        count++;

                        if (item.isSameMsgId(notify.getMsgId())) {
                            // 确保收到的是文本消息
                            if (notify.isText()) {
                                Logger.logInfo(tag
                                        + "checkExistsReceivedMsg(): \u6587\u672c\u6d88\u606f\u5df2\u7ecf\u6536\u5230\uff0c\u6392\u91cd\u65f6\u8fc7\u6ee4\u6389\uff0c\u6d88\u606f\u5185\u5bb9:"
                                        + notify.getContent());
                            }
                            return true;
                        }
                    } else if (null != item
                            && item instanceof VoiceMsgItem) {
                        count++;

                        VoiceMsgItem voiceItem = (VoiceMsgItem) item;
                        if (item.isSameMsgId(notify.getMsgId())) {
                            // A voice item with the same id counts as received only once its data
                            // is received. Until then, the notify falls through so later segments
                            // can still fill in the voice data.
                            if (voiceItem.isReceivedOrLater()) {
                                Logger.logInfo(tag
                                        + "checkExistsReceivedMsg(): \u8bed\u97f3\u6d88\u606f\u5df2\u7ecf\u6536\u5230\uff0c\u6392\u91cd\u65f6\u8fc7\u6ee4\uff0c\u6d88\u606f\u65f6\u957f\u662f\uff1a"
                                        + notify.getVoiceSize());
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }

                    if (count > maxScanDepth) {
                        return false; // 超过范围无需检查
                    }
                }

            }
        }
        return false;
    }

    private void notifyUser(MessageNotify notify) {
        Logger.logInfo(tag + "toNotify()");
        NotificationKey key = new NotificationKey(getDisplayName(),
                notify.getContentType(), getSessionId(), notify.getMsgId());

        // Voice notifications carry empty text and the voice size; text ones carry the content and
        // 0.
        if (notify.isVoice()) {
            Logger.logInfo(tag + "toNotify().voice");
            PrmService service = PrmService.getInstance();
            service.getSessionManager()
                    .getNotifyDataManager()
                    .notifyToTitle(key, "",
                            notify.getVoiceSize());
        } else {
            Logger.logInfo(tag + ".toNotify().text");
            PrmService.getInstance().getSessionManager().getNotifyDataManager()
                    .notifyToTitle(key, notify.getContent().toString(), 0);
        }
    }

    @Override
    protected void loadMessages() {
        // Replaces msgList with one page of history for this session id, sized by maxMsgCount and
        // starting at currentIndex; voice items then load their voice data, and dates are
        // refreshed only when the page is not empty.
        msgList = ChatCache.getInstance()
                .getMsgHistory()
                .loadHistory(String.valueOf(getSessionId()), maxMsgCount, currentIndex);
        if (hasMsgItems()) {
            for (MsgItemBase item : (ArrayList<MsgItemBase>) msgList) {
                if (item instanceof VoiceMsgItem) {
                    ((VoiceMsgItem) item).loadVoiceData();
                }
            }
            refreshMsgDates();
        }
    }

    public void onMessageStatusNotify(MessageStatusNotify notify) {
        // A null notify is logged and dropped with no response.
        if (null == notify) {
            Logger.logErrorTagged(tag + "MessageStatusNotify",
                    "CoreMessageStatusNotify == null");
            return;
        }

        // The status is applied and the session saved before the default response is sent.
        onStatusNotify(notify);
        saveSession();

        notify.getStackObject().sendDefaultResponse();

        Logger.logInfo("SingleSession.MessageStatusNotify. CoreMessageStatusNotify="
                + notify.toString());
    }

    public void setCuid(short cuid) {
        // An invalid value is only logged, and the previous cuid stays.
        if (Utility.isValidCuid(cuid)) {
            this.cuid = cuid;
        } else {
            Logger.logError("SingleSession.setCuid(), cuid == 0");
        }
    }

    /**
     * 设置用户ID， 对老代码提供支持
     * 
     * @param userId
     */
    public void setUserId(String userId) {
        // A blank value is logged and ignored, leaving both fields as they were.
        if (StringUtils.isBlank(userId)) {
            Logger.logError(tag + "setUserId(): userId == null");
            return;
        }

        // An 11-character value becomes userId; any other length is parsed as a cuid, so "1234"
        // sets cuid 1234. Short.valueOf throws NumberFormatException for non-numeric text or
        // values outside -32768 to 32767, and a parsed cuid that is invalid is still stored, only
        // logged.
        if (userId.length() == 11) {
            this.userId = userId;
        } else {
            // 服务号 赋值+ 检查
            cuid = Short.valueOf(userId);
            if (!Utility.isValidCuid(cuid)) {
                Logger.logError("SingleSession.setCuid(), cuid == 0");
            }
        }
    }

    public void setMobileNo(String mobileNo) {
        // Blank values are ignored, but unlike setUserId there is no length check.
        if (Utility.isNotBlank(mobileNo)) {
            userId = mobileNo;
        }
    }

    @Override
    public String getUserId() {
        // A valid cuid wins: with cuid 1234 and userId set, the result is "1234"; otherwise userId
        // is returned, which may be null.
        return Utility.isValidCuid(cuid) ? String.valueOf(cuid) : userId;
    }
}
