/*
 * Base for voice message items, where content serves as the clip's file path. An item can produce
 * PCM wave data, play the clip through MediaWrap, load stored voice content from the chat history
 * cache, and track a play start time. getWaveData caches its result in waveData. It either reads a
 * PCM file written earlier or decodes the AMR clip and writes that file for later calls. canPlay
 * and getAudioData are hooks for subclasses, and play consults them for VoiceMsgItem instances.
 */
package com.weldarix.osa.prm.controller.message;

import android.content.Context;

import com.weldarix.osa.prm.activities.controls.ButtonWaveView;
import com.weldarix.osa.prm.amr.AmrDecoder;
import com.weldarix.osa.prm.cache.ChatCache;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.Content;
import com.weldarix.osa.prm.core.model.MessageType;
import com.weldarix.osa.prm.utils.MediaWrap;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

import java.util.Date;

public class VoiceItemBase
  extends MsgItemBase
{
  protected Content voiceData;
  protected double duration;
  private Date playStartTime;
  private byte[] waveData;
  
  public VoiceItemBase()
  {
    this.msgCategory = MessageType.Voice;
  }
  
  /**
   * Derives the PCM file name from content via Utility.toTxtFileName and stores it in sender, so
   * later calls reuse it. A non-empty sender is returned unchanged, and empty content yields an
   * empty name.
   */
  private String getWaveFileName()
  {
    if (!StringUtils.isEmpty(this.sender)) {
      return this.sender;
    }
    if (StringUtils.isEmpty(this.content))
    {
      Logger.logError("VoiceItemBase.getWaveFileName(). _msg == null");
      
      return "";
    }
    this.sender = Utility.toTxtFileName(this.content);
    Logger.logInfo("VoiceItemBase.getWaveDataFileName, _displayMsg=" + this.sender);
    
    return this.sender;
  }
  
  /**
   * Returns the cached bytes when they are non-empty. Otherwise it reads the PCM file if one
   * exists, or decodes the AMR data loaded for content and writes the PCM file. The result stays
   * null or empty when no file name can be derived or the AMR data is missing.
   */
  public final byte[] getWaveData()
  {
    boolean emptyValue = (this.waveData == null) || (this.waveData.length == 0);
    if (!emptyValue) {
      return this.waveData;
    }
    String fileName = getWaveFileName();
    if (StringUtils.isEmpty(fileName))
    {
      if ((this.waveData == null) || (this.waveData.length == 0)) {
        Logger.logInfo("VoiceItemBase.getWaveData(), _waveData == null");
      }
      return this.waveData;
    }
    if (FileManager.fileExists(fileName))
    {
      byte[] data = FileManager.readFileBytesLocked(fileName);
      this.waveData = data;
    }
    else
    {
      if (StringUtils.isEmpty(this.content))
      {
        Logger.logError("ReceivedVoicePCMItem.convertArmToPcm(), _msg == null");
        
        this.waveData = null;
      }
      else
      {
        byte[] amrContent = FileManager.loadAmrData(this.content);
        // When no AMR bytes are loaded, waveData keeps its earlier null or empty value and no file
        // is written.
        if ((amrContent != null) && (amrContent.length > 0))
        {
          this.waveData = AmrDecoder.getInstance().convertAmrToPcm(amrContent);
          
          // getWaveFileName now returns the name cached in sender, so the file is written under
          // the same name that fileExists checks on later calls.
          FileManager.writeBytesLocked(this.waveData, getWaveFileName());
        }
      }
    }
    if ((this.waveData == null) || (this.waveData.length == 0)) {
      Logger.logInfo("VoiceItemBase.getWaveData(), _waveData == null");
    }
    return this.waveData;
  }
  
  public final void setDuration(double duration)
  {
    this.duration = duration;
  }
  
  /**
   * Returns true only when playback was started. With no path, a VoiceMsgItem asks the session for
   * its audio via getAudioData, and the call returns false.
   */
  public final boolean play(SessionBase session, int seekPos, Context context, ButtonWaveView btnWave)
  {
    String voicePath = getFilePath();
    if (StringUtils.isEmpty(voicePath))
    {
      Logger.logInfo("VoiceItemBase.paly: voicePath == null");
      if ((this instanceof VoiceMsgItem)) {
        session.requestVoiceData(getAudioData());
      } else {
        Logger.logInfo("VoiceItemBase.paly() sentVoiceItem, _msg==null");
      }
      return false;
    }
    if ((this instanceof VoiceMsgItem))
    {
      // For incoming items, the literal path "Failed" is logged and playback is refused.
      if (voicePath.equals("Failed"))
      {
        Logger.logError("VoiceItemBase.paly: 下载语音消息失败！");
        
        return false;
      }
      // Incoming items must pass canPlay and skip the file check. Sent items below must instead
      // have an existing file.
      if (!canPlay(session, btnWave)) {
        return false;
      }
      btnWave.startPlayback();
      
      MediaWrap.getInstance().play(voicePath, seekPos, context, btnWave);
      
      return true;
    }
    if (!FileManager.fileExists(voicePath))
    {
      Logger.logInfo("VoiceItemBase.paly. sentVoiceItem. file not exists");
      
      return false;
    }
    btnWave.startPlayback();
    
    MediaWrap.getInstance().play(voicePath, seekPos, context, btnWave);
    
    return true;
  }
  
  /**
   * Hook for subclasses; the base class always allows playback.
   */
  public boolean canPlay(SessionBase session, ButtonWaveView btnWave)
  {
    return true;
  }
  
  /**
   * Hook; the base returns null, and play passes that value to requestVoiceData.
   */
  public byte[] getAudioData()
  {
    return null;
  }
  
  public final double getDuration()
  {
    return this.duration;
  }
  
  public final boolean hasVoiceData()
  {
    return this.voiceData != null;
  }
  
  /**
   * Fetches stored content for this msgId from the history cache. If nothing is stored, voiceData
   * stays as it was and the method returns false.
   */
  public final boolean loadVoiceData()
  {
    Content storedData = ChatCache.getInstance().getMsgHistory().loadVoiceData(getMsgId());
    if (storedData != null)
    {
      this.voiceData = storedData;
      
      return true;
    }
    return false;
  }
  
  public final String getFilePath()
  {
    return this.content;
  }
  
  public final void setStartPlayTime()
  {
    this.playStartTime = TimeUtils.now();
  }
  
  public final Date getStartPlayTime()
  {
    return this.playStartTime;
  }
  
  public final void clearStartPlayTime()
  {
    Logger.logInfo("VoiceItemBase.setStartPlayTimeNull()");
    this.playStartTime = null;
  }
  
  /**
   * Treats duration as the clip length in seconds: started 3 s ago with duration 5.0, it is still
   * playing. Once that time has passed, the start time is cleared.
   */
  public final boolean isPlaying()
  {
    if (this.playStartTime != null)
    {
      double elapsedSeconds = Utility.secondsBetween(TimeUtils.now(), this.playStartTime);
      if (this.duration > elapsedSeconds)
      {
        Logger.logInfo("VoiceItemBase.isPlayVoice() == true");
        
        return true;
      }
      // Clearing the start time makes later calls return false at once until setStartPlayTime is
      // called again.
      this.playStartTime = null;
    }
    return false;
  }
}
