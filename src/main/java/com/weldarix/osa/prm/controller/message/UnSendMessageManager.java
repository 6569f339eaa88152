/*
 * Keeps a queue of pending messages and sends them one at a time. A pending message is an outgoing
 * text or voice item whose isOutgoing is true, or an incoming voice item still UnReceived.
 * reloadUnSendMessages rebuilds the queue from a session list. sendNextMessage drops the message
 * that just finished, named by its msgId, and starts the first queued entry not yet sent.
 * addUnSendMessage and removeUnSendMessage edit the queue directly. The queue is guarded by a
 * static lock, and only SingleSession sessions can add entries.
 */
package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.message.MessageArgs;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;

public final class UnSendMessageManager
{
  /**
   * Static, so every manager instance serialises on the same monitor when it touches unSendColl.
   */
  private static Object lock = new Object();
  
  /**
   * Queue of UnSendMessageItem entries in insertion order, created lazily by addUnSendItem;
   * sendNextMessage scans it from the front.
   */
  private ArrayList unSendColl;
  
  /**
   * Sessions last passed to reloadUnSendMessages; it is read only through copySessionList.
   */
  private ArrayList sessionList;
  
  /**
   * Sentinel that indexOfUnSendMessage returns when no entry matches.
   */
  private final int invalidIndex = -1;
  
  private String logTag = "UnSendMessageManager.";
  
  private boolean enabled = true;
  
  /**
   * Queues every pending message in one session's loaded list. A voice item without voice data has
   * it loaded from history first. Entries go in through addUnSendItem, which has no duplicate
   * check, so reloadUnSendMessages clears the queue before calling this.
   */
  private void addUnSendMessages(SessionBase session)
  {
    ArrayList msgList = session == null ? null : session.getMsgList();
    // A null session or an empty list is logged, and nothing is queued.
    if ((msgList == null) || (msgList.size() == 0))
    {
      Logger.logError(logTag + "addUnSenddMessage, msglist == null");
      
      return;
    }
    Iterator msgIter = msgList.iterator();
    MsgItemBase msgBase;
    while (msgIter.hasNext())
    {
      msgBase = (MsgItemBase)msgIter.next();
      if ((msgBase instanceof SentTextMsgItem))
      {
        if (msgBase.isOutgoing()) {
          addUnSendItem(session, msgBase);
        }
      }
      else if ((msgBase instanceof SentVoiceItem))
      {
        if (msgBase.isOutgoing())
        {
          SentVoiceItem item = (SentVoiceItem)msgBase;
          if (!item.hasVoiceData()) {
            item.loadVoiceData();
          }
          addUnSendItem(session, msgBase);
        }
      }
      else if ((msgBase instanceof VoiceMsgItem))
      {
        VoiceMsgItem item = (VoiceMsgItem)msgBase;
        if (item.getReceiveState() == ReceiveState.UnReceived)
        {
          if (!item.hasVoiceData())
          {
            Logger.logInfo("SessionBase.processUnFinishedMessage.receivedVoice, load voiceData, msgId=" + 
              item.getMsgId());
            
            item.loadVoiceData();
          }
          addUnSendItem(session, msgBase);
        }
      }
    }
  }
  
  private boolean hasUnSendMessages()
  {
    return (this.unSendColl != null) && (this.unSendColl.size() != 0);
  }
  
  /**
   * Returns the position of the first entry whose msgId matches, or -1 if the queue is empty or
   * nothing matches. The lock is reentrant, so callers that already hold it can call this.
   */
  private int indexOfUnSendMessage(int msgId)
  {
    synchronized (lock)
    {
      int index = -1;
      if (hasUnSendMessages())
      {
        Iterator queueIter = this.unSendColl.iterator();
        while (queueIter.hasNext())
        {
          UnSendMessageItem item = (UnSendMessageItem)queueIter.next();
          // index starts at -1 and is incremented before the test, so a match on the third entry
          // yields 2.
          index++;
          if (item.matchesMsgId(msgId)) {
            return index;
          }
        }
      }
      return -1;
    }
  }
  
  /**
   * Snapshots sessionList under Utility.fileLock so that iteration does not run over the live
   * list. Returns null, not an empty list, when there is nothing to copy.
   */
  private ArrayList copySessionList()
  {
    synchronized (Utility.fileLock)
    {
      if ((this.sessionList == null) || (this.sessionList.size() == 0))
      {
        return null;
      }
      return new ArrayList(this.sessionList);
    }
  }
  
  /**
   * Wraps the message together with its session. A session that is not a SingleSession is logged
   * and dropped, because UnSendMessageItem takes a SingleSession.
   */
  private void addUnSendItem(SessionBase session, MsgItemBase msgItem)
  {
    if ((session instanceof SingleSession))
    {
      UnSendMessageItem unSendItem = new UnSendMessageItem((SingleSession)session, msgItem);
      synchronized (lock)
      {
        if (this.unSendColl == null) {
          this.unSendColl = new ArrayList();
        }
        this.unSendColl.add(unSendItem);
      }
    }
    else
    {
      Logger.logError(this.logTag + "addUnSendMessage, session is not singleSession type");
    }
  }
  
  /**
   * Skips any message whose msgId is already queued, so repeated calls do not add duplicates.
   */
  public final void addUnSendMessage(SessionBase session, MsgItemBase msgItem)
  {
    boolean isAdded = false;
    if (indexOfUnSendMessage(msgItem.getMsgId()) != this.invalidIndex)
    {
      Logger.logInfo("UnSendMessageManager.isAdded() finded, msgId=" + msgItem.getMsgId());
      isAdded = true;
    }
    if (isAdded)
    {
      Logger.logInfo("UnsendMessageManager.addUnsendMessage(), is added");
    }
    else
    {
      addUnSendItem(session, msgItem);
    }
  }
  
  /**
   * Returns true only when an entry with this msgId was found and removed. The index is looked up
   * before the removal takes the lock again.
   */
  public final boolean removeUnSendMessage(int msgId)
  {
    if (!hasUnSendMessages())
    {
      Logger.logInfo("UnSendMessageManager.removeFromColl. msgId=" + msgId);
      
      return false;
    }
    int index = indexOfUnSendMessage(msgId);
    if (index != this.invalidIndex)
    {
      UnSendMessageItem unsendItem = null;
      synchronized (lock)
      {
        // ArrayList.remove(int) returns the element it removed, so this is non-null whenever a
        // non-null entry was stored at that index.
        unsendItem = (UnSendMessageItem)this.unSendColl.remove(index);
        if (unsendItem != null)
        {
          Logger.logInfo(this.logTag + "removeFromColl, delete unsendItem success, index=" + index);
          
          return true;
        }
        Logger.logInfo(this.logTag + "removeFromColl, delete unsendItem UnSuccess, index=" + index);
      }
    }
    Logger.logInfo(this.logTag + "removeFromColl, can't find unsendItem");
    
    return false;
  }
  
  /**
   * Returns true when an entry was started or skipped, and false when the queue is empty or every
   * entry is already marked sent.
   */
  public final boolean sendNextMessage(MessageArgs args)
  {
    Logger.logInfo("UnSendMessageManager.sendNextMessage.");
    if (!hasUnSendMessages())
    {
      Logger.logInfo("UnSendMessageManager.sendNextMessage, _unSendMessageColl.size() == 0");
      
      return false;
    }
    // A null args skips the removal; the recursive call below relies on that.
    if (args != null) {
      removeUnSendMessage(args.getMsgId());
    }
    synchronized (lock)
    {
      if (hasUnSendMessages())
      {
        // first item that is not already being sent
        UnSendMessageItem unsendItem = null;
        if (hasUnSendMessages())
        {
          Iterator queueIter = this.unSendColl.iterator();
          while (queueIter.hasNext())
          {
            UnSendMessageItem item = (UnSendMessageItem)queueIter.next();
            if (!item.isSent())
            {
              unsendItem = item;
              break;
            }
          }
        }
        if (unsendItem == null)
        {
          Logger.logInfo("UnSendMessageManager.sendNextMessage(), getNextUnSendMessageItem() == null");
          
          return false;
        }
        MsgItemBase msgitem = unsendItem.getMsgItem();
        // An incoming voice item that is already received or later is dropped and not sent. The
        // method then recurses to try the next entry, and the reentrant lock lets the nested call
        // acquire it again.
        if ((msgitem instanceof VoiceMsgItem))
        {
          if (((VoiceMsgItem)msgitem).isReceivedOrLater())
          {
            this.unSendColl.remove(unsendItem);
            
            sendNextMessage(null);
          }
          else
          {
            unsendItem.sendMsg();
          }
        }
        else {
          unsendItem.sendMsg();
        }
        // Returns true even when the recursive call found nothing left to send.
        return true;
      }
    }
    return false;
  }
  
  /**
   * Replaces sessionList, empties the queue and refills it, and always returns true. A session
   * with a loaded list is scanned in full. For any other session only its last message is checked,
   * and the full scan runs only if that message is pending, for example an outgoing text still at
   * NotSend.
   */
  public final boolean reloadUnSendMessages(ArrayList newSessionList)
  {
    // Assigned outside the lock; copySessionList snapshots it later, while the static lock is
    // held.
    this.sessionList = newSessionList;
    Logger.logInfo("UnSendMessageManager.reloadUnSendMessage.");
    synchronized (lock)
    {
      if (this.unSendColl != null) {
        this.unSendColl.clear();
      }
      if ((this.sessionList == null) || (this.sessionList.size() == 0))
      {
        Logger.logInfo("UnSendMessageManage.LoadUnSendMessageThread.run, _sessionList == null");
      }
      else
      {
        ArrayList tmpSessionList = copySessionList();
        if ((tmpSessionList == null) || (tmpSessionList.size() == 0))
        {
          Logger.logError("UnSendMessageManage.LoadUnSendMessageThread.run, tmpSessionList == null");
        }
        else
        {
          Iterator sessionIter = tmpSessionList.iterator();
          while (sessionIter.hasNext())
          {
            SessionBase session = (SessionBase)sessionIter.next();
            if (session.isListLoaded())
            {
              addUnSendMessages(session);
            }
            else
            {
              // An unloaded session whose last message is not pending adds nothing to the queue.
              MsgItemBase lastItem = session.getLastMsgItem();
              if (lastItem == null) {
                Logger.logError("ChatManager.checkUnSendMessage(),the lastMsgItem ==null");
              } else if ((lastItem instanceof SentTextMsgItem))
              {
                if (lastItem.isOutgoing()) {
                  addUnSendMessages(session);
                }
              }
              else if ((lastItem instanceof SentVoiceItem))
              {
                if (lastItem.isOutgoing()) {
                  addUnSendMessages(session);
                }
              }
              else if ((lastItem instanceof VoiceMsgItem)) {
                if (((VoiceMsgItem)lastItem).getReceiveState() == ReceiveState.UnReceived) {
                  addUnSendMessages(session);
                }
              }
            }
          }
        }
      }
      return true;
    }
  }
}
