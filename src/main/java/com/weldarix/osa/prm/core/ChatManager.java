/*
 * Builds instant-message requests (text, chunked voice, status reports, typing notices and offline
 * fetches) and sends each through the transport as a Transaction tied to a SendTask. The transport
 * later hands the matching response back through handle. Every public sender draws a fresh
 * transaction ID from SequenceGenerator, writes it into the request and returns it, so callers can
 * match the later result. The SendTask carries a task-type id and the caller's argument object.
 * When handle runs, that id selects how the response status becomes an error code and which
 * Command is posted. Every result reaches the handler as a what=1 message; most carry the
 * transaction ID in state and the outcome in errorCode.
 */
package com.weldarix.osa.prm.core;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.ChatState;
import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.core.model.SendTask;
import com.weldarix.osa.prm.core.message.DeliveryArgs;
import com.weldarix.osa.prm.core.message.MessageArgs;
import com.weldarix.osa.prm.core.message.MessageStatusArgs;
import com.weldarix.osa.prm.core.message.VoiceDataArgs;
import com.weldarix.osa.prm.core.message.VoiceIdArgs;
import com.weldarix.osa.prm.core.request.MessageListRequest;
import com.weldarix.osa.prm.core.request.MessageStatusRequest;
import com.weldarix.osa.prm.core.request.SimpleRequest;
import com.weldarix.osa.prm.stack.KmppStack;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.ErrorCondition;
import com.weldarix.osa.prm.kmpp.model.Guid16;
import com.weldarix.osa.prm.kmpp.model.Packet;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResourceId;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.model.TlvElement;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;

/**
 * 即时聊天消息管理器
 */
final class ChatManager extends BaseTaskHandler {

    /**
     * 即时文本消息任务
     */
    private final int messageType = 1;

    /**
     * 即时消息状态任务
     */
    private final int statusType = 2;

    /**
     * 即时消息离线任务
     */
    private final int offlineType = 3;

    /**
     * 即时消息传送状态任务
     */
    private final int infoType = 4;

    /**
     * 获取临时聊天用户任务
     */
    private final int tempChatUserType = 5;

    /**
     * Timeout in seconds, set on the transactions for voice chunks after the first and for offline
     * requests; the other sends do not set one here.
     */
    private final int timeoutSeconds = 60;

    /**
     * 构造函数
     *
     * @param handler 主线程消息对象
     * @param stack    KMPP栈
     */
    public ChatManager(Handler handler, KmppStack stack) {
        super(handler, stack);
    }

    /**
     * Maps a status condition to the negative error codes posted to listeners: 37 gives -3, 17
     * gives -6, 14 gives -2 and 19 gives -5. A null condition, or any other code, yields 0, which
     * listeners receive as success. A non-null condition is always logged.
     */
    private static int toErrorCode(ErrorCondition condition) {
        int errorCode = 0;
        if (condition != null) {
            if (condition.getCondition() == 37) {
                errorCode = -3;
            } else if (condition.getCondition() == 17) {
                errorCode = -6;
            } else if (condition.getCondition() == 14) {
                errorCode = -2;
            } else if (condition.getCondition() == 19) {
                errorCode = -5;
            }
            Logger.logError("CoreChatManager.sendMessageRsp(): \u53d1\u9001\u6d88\u606f\u5931\u8d25\uff0cStatus code=" + errorCode);
        }
        return errorCode;
    }

    /**
     * 获取即时消息发送RequestPacket
     *
     * @param info
     * @return RequestPacket
     */
    private static RequestPacket buildSendRequest(MessageArgs info, int tid) {
        // Attributes go in this order: transaction ID (4), recipient (2) as a ResourceId when cuid
        // is nonzero or else as the mobile number string, message ID (16), then message attribute
        // (22). Any failure, including having neither a cuid nor a non-empty mobile number, is
        // logged and turned into a null return.
        try {
            RequestPacket req = new RequestPacket((byte) 1);

            Attribute attr = new Attribute();
            attr.setIntValue((byte) 4, tid);
            req.setAttribute(attr);

            attr = new Attribute();
            if (info.getCuid() != 0) {
                ResourceId id = new ResourceId(Integer.valueOf(info.getCuid()));
                attr.setAddressValue((byte) 2, id);
            } else if ((info.getMobileNo() != null) && !info.getMobileNo().isEmpty()) {
                attr.setStringValue((byte) 2, info.getMobileNo());
            } else {
                Logger.logError("CoreChatManager.SendMessage Cuid/mobileNo is null!");
                throw new Exception("Cuid/mobileNo is null!");
            }
            req.setAttribute(attr);

            // 消息ID(msgId)
            attr = new Attribute();
            attr.setIntValue((byte) 16, info.getMsgId());
            req.setAttribute(attr);

            // 消息属性(msgAttr)
            attr = new Attribute();
            // Text sends its own type code and Voice sends 17; for any other type, attribute 22 is
            // still added without a value being set here.
            if (info.getType() == MessageType.Text) {
                attr.setIntValue((byte) 22, MessageType.Text.getCode());
            } else if (info.getType() == MessageType.Voice) {
                attr.setIntValue((byte) 22, 17);
            }
            req.setAttribute(attr);

            return req;
        } catch (Exception ex) {
            Logger.logException("CoreChatManager.getSendMessageRequest, ex=" + ex.getMessage());
        }
        return null;
    }

    /**
     * 发出离线回应事件
     *
     * @param reqObject 请求信息对象
     * @param rsp       响应信息对象
     * @param state     消息发送状态
     * @param tid       交易事务ID
     */
    private void postOfflineRsp(Object reqObject, ResponsePacket rsp, int state, int tid) {
        // The request's state field carries the transaction ID and errorCode carries the outcome,
        // 0 or negative; the original argument object rides along as extra.
        SimpleRequest request = new SimpleRequest(rsp, Command.MessageOfflineRsp);
        request.setState(tid);
        request.setErrorCode(state);
        request.setExtra(reqObject);
        Message msg = handler.obtainMessage(1, request);
        handler.sendMessage(msg);
    }

    /**
     * 发出即时消息回应事件
     *
     * @param reqObject 请求信息对象
     * @param rsp       响应信息对象
     * @param state     消息发送状态
     * @param tid       交易事务ID
     * @param msgStatus 消息状态
     */
    private void postMessageRsp(Object reqObject, ResponsePacket rsp, int state,
                                int tid, int msgStatus) {
        MessageStatusRequest request = new MessageStatusRequest(rsp, Command.MessageRsp);
        request.setState(tid);
        request.setErrorCode(state);
        request.setMessageStatus(msgStatus);
        // The cast requires the payload to be a MessageArgs or null, and every caller in this
        // class passes one; extra stays unset for null.
        MessageArgs reqArgs = (MessageArgs) reqObject;
        if (reqArgs != null) {
            request.setExtra(reqObject);
        }
        Message msg = handler.obtainMessage(1, request);
        handler.sendMessage(msg);
    }

    /**
     * 发送语音子数据块
     *
     * @param info    消息数据
     * @param blockId 子块号
     * @return 事务编号
     */
    private int sendVoiceChunk(MessageArgs info, int blockId) {
        // Sends one voice chunk under a new transaction ID, then recurses for the next block until
        // buildVoiceNode reports the last one. Chunks go out back to back without waiting for
        // earlier responses, and each chunk's response is handled on its own under messageType.
        // Only this chunk's ID is returned; the IDs of later chunks are dropped.
        int tid = SequenceGenerator.next();

        // 构建即时消息发送请求RequestPacket
        RequestPacket req = buildSendRequest(info, tid);
        if (req == null) {
            Logger.logError("CoreChatManager.sendVoiceMessage(): req == null");
            return tid;
        }
        try {
            RequestInfo ret = buildVoiceNode(info, blockId);
            if (ret == null) {
                Logger.logError("CoreChatManager.sendVoiceMessage(): msgNode == NUll");
                return tid;
            }

            Packet msgNode = ret.result; // 获取 voice的kNode
            req.setChild(msgNode);
            SendTask task = new SendTask(this, messageType);
            task.setPayload(info);

            // 即时语音消息任务 KmppTransaction
            Transaction trans = transport.createOutgoing(req, task);
            trans.setTimeoutSec(timeoutSeconds);
            task.setContent(trans);

            trans.send();
            // 如果不是最后一块，则继续上传下一块
            if (!ret.success) {
                // Recursion depth grows with the number of blocks: if block 4 is the last,
                // sendVoiceMessage sends block 0 and this method runs for blocks 1 to 4, stopping
                // there.
                sendVoiceChunk(info, blockId + 1);
            }
        } catch (Exception ex) {
            Logger.logException("CoreChatManager.sendVoiceMessage():" + ex.getMessage());
        }
        return tid;
    }

    /**
     * 获取语音消息KNode
     *
     * @param info    消息内容
     * @param blockId 子块号
     * @return 语音内容KMPP部分对象
     */
    private RequestInfo buildVoiceNode(MessageArgs info, int blockId) {
        // The content must be a VoiceDataArgs. Any other type throws ClassCastException before the
        // try, and the exception is caught by the caller's catch.
        VoiceDataArgs reqObject = (VoiceDataArgs) info.getContent();
        Packet msgNode = new Packet((byte) 35);
        try {
            // Add a VoiceId
            // VOICE_ID(Guid16Attribute)
            Guid16 guid = info.getVoiceId() != null ? new Guid16(info.getVoiceId()) : null;
            if (guid == null) {
                Logger.logInfo("CoreChatManager.getSendVoiceKmppNode(), reqObject == null, CorePrmHelper.create guid");
                guid = new Guid16(CoreUtil.randomBytes(16));
            }

            Attribute attr = new Attribute();
            attr.setPayload(guid);
            msgNode.setAttribute(attr);

            // Add VOICE_INDEX(IntAttribute)
            if (!reqObject.isLastChunk(blockId)) {
                attr = new Attribute();
                attr.setIntValue((byte) 17, blockId + 1);
                msgNode.setAttribute(attr);
            }

            // Add VOICE_DATA
            attr = new Attribute();
            attr.setBytesValue((byte) 19, reqObject.getData());
            msgNode.setAttribute(attr);

            boolean succ = false;

            // Add VOICE_STATUS(IntAttribute), 最后一块
            if (reqObject.isLastChunk(blockId)) {
                succ = true;
                attr = new Attribute();
                attr.setIntValue((byte) 20, reqObject.getIndex());
                msgNode.setAttribute(attr);
            }
            return new RequestInfo(this, msgNode, succ);
        } catch (Exception ex) {
            Logger.logException("CoreChatManager.getSendVoiceKmppNode:" + ex.getMessage());
        }
        return null;
    }

    /**
     * 发送即时消息（文本消息）请求
     *
     * @param info 消息内容参数对象
     * @return 消息事务ID
     */
    public final int sendMessage(MessageArgs info) {
        Logger.logInfo("CoreChatManager.sendMessage(): \u53d1\u9001\u6587\u672c\u6d88\u606f\u5185\u5bb9\uff1a" + info.toString());
        // The ID is drawn before the try so it can be returned and reported even when building or
        // sending fails. On failure a MessageRsp with error -1 and status 0 is posted. For a text
        // message, a null request from buildSendRequest throws at setChild and ends up there too.
        int tid = SequenceGenerator.next();
        try {
            RequestPacket req = buildSendRequest(info, tid);

            // 文本内容(kProvisionalData)
            if (info.getType() == MessageType.Text) {
                // The text is the content's toString() encoded as UTF-8 and carried as a type-0
                // TLV child. Its length is the byte count, not the character count: two CJK
                // characters give length 6.
                byte[] bytes = info.getContent().toString().getBytes("UTF-8");
                TlvElement kProvisionalData = new TlvElement((byte) 0,
                        bytes.length, bytes, 0);
                req.setChild(kProvisionalData);
            }

            // 发送请求任务
            SendTask task = new SendTask(this, messageType);
            task.setPayload(info);
            Transaction trans = transport.createOutgoing(req, task);
            task.setContent(trans);
            trans.send();
        } catch (Exception ex) {
            Logger.logException("CoreChatManager.SendMessage, ex=" + ex.getMessage());
            postMessageRsp(info, null, -1, tid, 0);
        }
        return tid;
    }

    /**
     * 发送即时消息状态报告请求
     *
     * @param info 消息内容参数对象
     * @return 消息事务ID
     */
    public final int sendMessageStatus(MessageStatusArgs info) {
        // Status report: type attribute 2, then recipient, transaction ID, message ID, status code
        // (17) and message status (32). Unlike buildSendRequest, a zero cuid falls back to the
        // mobile number with no emptiness check. Failures are only logged, and no result message
        // is posted for them.
        int tid = SequenceGenerator.next();
        try {
            RequestPacket req = new RequestPacket((byte) 1);

            // TlvType
            Attribute attr = new Attribute();
            attr.setIntValue((byte) 1, 2);
            req.setAttribute(attr);

            // CUID(Address)
            attr = new Attribute();
            if (info.getCuid() != 0) {
                ResourceId id = new ResourceId(Integer.valueOf(info.getCuid()));
                attr.setAddressValue((byte) 2, id);
            } else {
                attr.setStringValue((byte) 2, info.getMobileNo());
            }
            req.setAttribute(attr);

            // TID
            attr = new Attribute();
            attr.setIntValue((byte) 4, tid);
            req.setAttribute(attr);

            // MSG_ID
            attr = new Attribute();
            attr.setIntValue((byte) 16, info.getMsgId());
            req.setAttribute(attr);

            // MSG_STATUS
            attr = new Attribute();
            attr.setIntValue((byte) 17, info.getStatusCode());
            req.setAttribute(attr);

            // STATUS
            attr = new Attribute();
            // getMessageStatus() must not be null, otherwise this throws and the report is not sent.
            attr.setIntValue((byte) 32, info.getMessageStatus().getCode());
            req.setAttribute(attr);

            // 发送请求任务
            SendTask task = new SendTask(this, statusType);
            task.setPayload(info);
            Transaction trans = transport.createOutgoing(req, task);
            task.setContent(trans);
            trans.send();
            Logger.logInfo("CoreChatManager.SendMessageStatus(),info=" + info.toString());
        } catch (Exception ex) {
            Logger.logException("CoreChatManager.SendMessageStatus" + ex.getMessage());
        }
        return tid;
    }

    /**
     * @param info 消息状态
     * @return 事务ID
     */
    public final int sendMessageInfo(DeliveryArgs info) {
        // Typing notice with type attribute 4. Attribute 32 is 1 for ChatState.Typing and 2 for
        // every other state. Failures are only logged.
        int tid = SequenceGenerator.next();
        try {
            RequestPacket req = new RequestPacket((byte) 1);
            Attribute attr = new Attribute();
            attr.setIntValue((byte) 1, 4);
            req.setAttribute(attr);

            // TID
            attr = new Attribute();
            attr.setIntValue((byte) 4, tid);
            req.setAttribute(attr);

            // CUID(Address)
            attr = new Attribute();
            if (info.getCuid() != 0) {
                ResourceId id = new ResourceId(Integer.valueOf(info.getCuid()));
                attr.setAddressValue((byte) 2, id);
            } else {
                attr.setStringValue((byte) 2, info.getMobileNo());
            }
            req.setAttribute(attr);

            // INFO(Int)
            attr = new Attribute();
            if (info.getInfo() == ChatState.Typing) {
                attr.setIntValue((byte) 32, 1);
            } else {
                attr.setIntValue((byte) 32, 2);
            }
            req.setAttribute(attr);

            SendTask task = new SendTask(this, infoType);
            task.setPayload(info);
            Transaction trans = transport.createOutgoing(req, task);
            task.setContent(trans);
            trans.send();
        } catch (Exception ex) {
            Logger.logException("CoreChatManager.SendMessageInfo: " + ex.getMessage());
        }
        return tid;
    }

    /**
     * 发送语音包括与接收语音消息
     *
     * @param info 传输的内容
     * @return TID
     */
    public final int sendVoiceMessage(MessageArgs info) {
        Logger.logInfo("CoreChatManager.sendVoiceMessage(): \u53d1\u9001\u8bed\u97f3\u6d88\u606f\u5185\u5bb9\uff1a" + info.toString());
        // Sends block 0 itself and, unless that block is already the last, hands blocks 1 onward
        // to sendVoiceChunk. The returned ID belongs to block 0 only. Without a request or voice
        // node, it returns the ID without sending or posting anything.
        int tid = SequenceGenerator.next();
        // 构建即时消息发送请求RequestPacket
        RequestPacket req = buildSendRequest(info, tid);
        if (req == null) {
            Logger.logError("CoreChatManager.sendVoiceMessage(): req == null");
            return tid;
        }

        try {
            RequestInfo ret = buildVoiceNode(info, 0);
            if (ret == null) {
                Logger.logError("CoreChatManager.sendVoiceMessage(): msgNode == NUll");
                return tid;
            }
            Packet msgNode = ret.result;
            req.setChild(msgNode);

            SendTask task = new SendTask(this, messageType);
            task.setPayload(info);

            Transaction trans = transport.createOutgoing(req, task);
            task.setContent(trans);
            trans.send();

            // 如果不是最后一块，则继续上传下一块
            if (!ret.success) {
                sendVoiceChunk(info, 1);
            }
        } catch (Exception ex) {
            Logger.logException("CoreChatManager.sendVoiceMessage():" + ex.getMessage());
        }
        return tid;
    }

    /**
     * 发送离线消息请求
     *
     * @param info 传输的内容
     * @return 事务ID。
     */
    public final int sendOfflineRequest(VoiceIdArgs info) {
        // Offline fetch: the type (3) and transaction ID are always sent, and the message ID only
        // when it is nonzero. With a voice ID, attribute 22 is set to 17, the same value used for
        // voice messages, and the raw ID bytes go in a child packet 35 under attribute 16.
        int tid = SequenceGenerator.next();
        try {
            // 类型 (type)
            RequestPacket req = new RequestPacket((byte) 1);
            Attribute attr = new Attribute();
            attr.setIntValue((byte) 1, 3);
            req.setAttribute(attr);

            // 发送离线消息标识（TID）
            attr = new Attribute();
            attr.setIntValue((byte) 4, tid);
            req.setAttribute(attr);

            if (info.getMsgId() != 0) {
                // 离线消息Id
                attr = new Attribute();
                attr.setIntValue((byte) 32, info.getMsgId());
                req.setAttribute(attr);
            }

            if (info.getVoiceId() != null) {
                // 离线语音ID
                attr = new Attribute();
                attr.setIntValue((byte) 22, 17);
                req.setAttribute(attr);
                Packet node = new Packet((byte) 35);
                attr = new Attribute();
                attr.setBytesValue((byte) 16, info.getVoiceId());
                node.setAttribute(attr);
                req.setChild(node);
            }

            // 发送请求任务
            SendTask task = new SendTask(this, offlineType);
            task.setPayload(info);

            Transaction trans = transport.createOutgoing(req, task);
            trans.setTimeoutSec(timeoutSeconds);
            task.setContent(trans);
            trans.send();
        } catch (Exception ex) {
            Logger.logException("CoreChatManager.SendMessageInfo: " + ex.getMessage());
        }
        return tid;
    }

    /**
     * 处理应答返回
     *
     * @param msg 消息任务
     */
    @Override
    public final void handle(Object msg) {
        // Receives the SendTask built by one of the senders. A negative task state is a general
        // failure with no usable status. Offline requests and text messages then get a result
        // message carrying that state as errorCode, while voice messages, status reports and
        // typing notices post nothing.
        SendTask task = (SendTask) msg;
        // 通用错误
        if (task.getState() < 0) {
            Logger.logInfo("CoreChatManager.RspHandler() getCommonError==" + task.getState());
            Object reqObj = task.getPayload();
            if (reqObj != null) {
                if (reqObj instanceof VoiceIdArgs) {
                    postOfflineRsp(reqObj, task.getContent().getResponse(), task.getState(), task.getContent().getTid().intValue());
                } else if (reqObj instanceof MessageArgs) {
                    MessageArgs args = (MessageArgs) reqObj;
                    if (args.getType() == MessageType.Text) {
                        postMessageRsp(args, null, task.getState(), task.getContent().getTid().intValue(), 0);
                    }
                }
            }
            return;
        }

        ErrorCondition sCode;
        int tid;
        Object data;
        ResponsePacket rsp;
        Command cmd;
        // The task-type fields are final with constant initializers, so Java treats them as
        // constants and allows them as case labels. Removing final, or initializing them
        // elsewhere, stops this switch from compiling.
        switch (task.getId()) {
            // 即时文本消息已发
            case messageType: {
                int errCode = 0;
                int statusCode = 0;
                rsp = task.getContent().getResponse();
                sCode = rsp.getStatus();
                // A null condition or a status of 0x8a counts as success. The status defaults to 1
                // when attribute 32 is missing.
                if ((sCode == null) || ((sCode.getValue() & 0xff) == 0x8a)) {
                    Logger.logInfo("CoreChatManager.sendMessageRsp(): sCode==null || sCode==0x8a");
                    Attribute attrStatus = rsp.getAttribute((byte) 32);
                    if (attrStatus != null) {
                        statusCode = attrStatus.getInteger();
                    } else {
                        statusCode = 1;
                    }
                } else {
                    // This error mapping differs from toErrorCode. Type 7 gives -60, and condition
                    // 11 (voice ID conflict) is treated as success with status 0. Any condition
                    // other than 37, 17 or 14 gives -5, so condition 42 yields -5 here but 0
                    // through toErrorCode.
                    if (sCode.getType() == 7) {
                        errCode = -60;
                    } else {
                        if (sCode.getCondition() == 11) {
                            //有时语音发送成功，但是服务器返回voiceId冲突的错误
                            Logger.logInfo("CoreChatManager.sendMessageRsp, voiceId conflict, number=11");
                            errCode = 0;
                        } else {
                            if (sCode.getCondition() == 37) {
                                errCode = -3;
                            } else if (sCode.getCondition() == 17) {
                                errCode = -6;
                            } else if (sCode.getCondition() == 14) {
                                errCode = -2;
                            } else {
                                errCode = -5;
                            }
                        }
                    }
                    Logger.logError("CoreChatManager.sendMessageRsp(): \u53d1\u9001\u6d88\u606f\u5931\u8d25\uff0csCode="
                            + sCode.getValue());
                }

                // 发送完整消息回应
                data = task.getPayload();
                // The posted transaction ID is read from the response packet rather than from the
                // task.
                tid = rsp.getTid();
                postMessageRsp(data, rsp, errCode, tid, statusCode);
                break;
            }

            // 消息状态报告回应
            case statusType: {
                int errCode = 0;
                rsp = task.getContent().getResponse();
                sCode = rsp.getStatus();
                if (sCode != null) {
                    errCode = toErrorCode(sCode);
                    Logger.logError("CoreChatManager.sendMessageStatusRsp(): sCode.status:" + errCode);
                }

                data = task.getPayload();
                tid = rsp.getTid();
                SimpleRequest request = new SimpleRequest(rsp,
                        Command.MessageStatusRsp);
                request.setState(tid);
                request.setErrorCode(errCode);
                request.setExtra(data);
                Message message = handler.obtainMessage(1, request);
                handler.sendMessage(message);
                break;
            }

            // 消息传送状态回应
            case infoType: {
                int errCode = 0;
                rsp = task.getContent().getResponse();
                sCode = rsp.getStatus();
                if (sCode != null) {
                    // Only the low 8 bits are compared, so both 178 and 0x01B2 map to -20 before
                    // the general mapping applies.
                    if ((sCode.getValue() & 0xff) == 178) {
                        errCode = -20;
                    } else {
                        errCode = toErrorCode(sCode);
                    }
                    Logger.logError("CoreChatManager.sendMessageInfoRsp(): sCode=" + sCode.getValue());
                }

                data = task.getPayload();
                tid = rsp.getTid();
                cmd = Command.MessageInfoRsp;
                SimpleRequest request = new SimpleRequest(rsp, cmd);
                request.setState(tid);
                request.setErrorCode(errCode);
                if (data != null) {
                    request.setExtra(data);
                }
                Message message = handler.obtainMessage(1, request);
                handler.sendMessage(message);
                break;
            }

            // 离线消息应答, 离线语音返回
            case offlineType: {
                int errCode = 0;
                rsp = task.getContent().getResponse();
                sCode = rsp.getStatus();
                if (sCode != null) {
                    errCode = toErrorCode(sCode);
                    Logger.logError("CoreChatManager.sendGetOfflineMsgRsp(), \u53ef\u80fd\u662f\u53d1\u8d77\u8bed\u97f3\u6d88\u606f\u8bf7\u6c42\u5931\u8d25: sCode.status:"
                            + errCode);
                }

                data = task.getPayload();
                tid = rsp.getTid().intValue();
                postOfflineRsp(data, rsp, errCode, tid);
                break;
            }

            // 获取临时聊天用户应答
            case tempChatUserType: {
                // Unlike the other cases, this one builds the Message directly instead of through
                // obtainMessage. The error code is always 0 and no transaction ID is put in state.
                rsp = task.getContent().getResponse();
                Object reqObject = task.getPayload();
                MessageListRequest result = new MessageListRequest(rsp,
                        Command.GetTempChatUser);
                Message message = new Message();
                result.setErrorCode(0);
                result.setExtra(reqObject);
                message.obj = result;
                message.what = 1;
                handler.sendMessage(message);
                break;
            }

        }
    }
}
