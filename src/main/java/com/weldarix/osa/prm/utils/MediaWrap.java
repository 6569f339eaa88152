/*
 * Plays recorded voice files through one shared MediaPlayer and builds the folder paths that
 * records are saved to and played from. A caller gets the singleton and calls play(), which gets
 * rid of any earlier player, opens and prepares the file on the given audio stream, starts it and
 * marks the wave view's item as playing. releasePlayer() undoes that setup: it frees the player,
 * returns the audio mode to normal after call-stream playback and resets the wave view. The
 * player, wave view, context and in-call flag are shared between these calls.
 */
package com.weldarix.osa.prm.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import com.weldarix.osa.prm.activities.controls.ButtonWaveView;
import com.weldarix.osa.prm.controller.message.VoiceItemBase;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;

import java.io.File;
import java.io.IOException;

public final class MediaWrap {

  private MediaRecorder recorder;
  private MediaPlayer player;
  /**
   * Set by each play() call; releasePlayer needs it to reach the AudioManager when it leaves
   * in-call mode.
   */
  Context context;

  String currentFile;
  ButtonWaveView waveView;
  
  boolean speakerWasOn;
  /**
   * True only between a call-stream play() and the next release of its player.
   */
  boolean inCallMode;

  int volume = 10;// default volume
  private static MediaWrap instance;
  private MediaWrap(){
    
  }
  
  public static MediaWrap getInstance(){
    if(instance == null){
      instance = new MediaWrap();
    }
    return instance;
  }

  /**
   * Builds a new record file path named by the current time, creating its
   * directory if needed.
   */
  public static synchronized String getRecordFileName(String savePath) {
    // The savePath goes right after the default folder path with no separator added, and the
    // directory is ensured before the timestamp is appended, so the folder is created but the file
    // is not; the file name is the current time in milliseconds.
    StringBuffer sb = new StringBuffer();
    sb.append(getRecordDir(true));
    sb.append(savePath);
    sb.append("/");
    FileManager.ensureDirectory(sb.toString());
    sb.append(TimeUtils.getCurrentDate().getTime());
    Logger.logInfo("MediaWrap.getRecordFileName, fileName==" + sb.toString());
    
    return sb.toString();
  }

  /**
   * Only getRecordFileName passes true; getPlayDir passes false, so resolving a playback path
   * never creates the default folder.
   */
  private static synchronized String getRecordDir(boolean createFolder) {
    if (createFolder) {
      FileManager.createDefaultFolder();
    }
    return FileManager.getDefaultFolderPath();
  }

  /**
   * Acts only when the view's tag is a VoiceItemBase: starting playback stamps the item's start
   * time, pausing clears it.
   */
  public static void setWaveState(ButtonWaveView waveView, boolean pause) {
    if (waveView != null && waveView.getTag() instanceof VoiceItemBase) {
      VoiceItemBase tag = (VoiceItemBase) waveView.getTag();
      if (!pause) {
        tag.setStartPlayTime();
      } else {
        tag.clearStartPlayTime();
      }
    }
  }

  public static synchronized String getPlayDir(String savePath) {
    // The logged external storage path plays no part in the returned path.
    Logger.logInfo(Environment.getExternalStorageDirectory().getAbsolutePath()
        + File.separator);
    // Same directory that getRecordFileName writes into, without the timestamp and without
    // creating anything.
    return new StringBuffer().append(getRecordDir(false)).append(savePath)
        .append("/").toString();
  }


  final void releasePlayer() {
    if (player != null) {
      if (player.isPlaying()) {
        player.stop();
      }
      player.release();
      // Nulling the player makes isPlaying() false and leaves later stop() and release() calls
      // nothing to act on.
      player = null;
      // the call stream's in-call mode ends with its player
      if (inCallMode) {
        inCallMode = false;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
      }
      if (waveView != null) {
        waveView.stopPlayback();
        MediaWrap.setWaveState(waveView, true);
        waveView = null;
      }
    }
  }
  

  public final void play(String currentFile, int streamType,
      Context context, ButtonWaveView waveView) {
    this.context = context;
    // A playing player is stopped; one that a failed play left unstarted is released.
    if (player != null && player.isPlaying()) {
      stop();
    } else if (player != null) {
      player.release();
    }
    // Assigned only after stop(), since stop clears the current wave view and would otherwise drop
    // the new one.
    this.waveView = waveView;
    player = new MediaPlayer();
    try {
      player.setDataSource(currentFile);
      this.currentFile = currentFile;
      AudioManager audioManager =
          (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // Stream types other than music and voice call get no stream setting or volume change here.
      if (streamType == AudioManager.STREAM_MUSIC) {
        player.setAudioStreamType(streamType);
        Logger.logInfo("MediaWrap.play() musicType:" + streamType);
        volume = audioManager.getStreamVolume(streamType);
        Logger.logInfo("MediaWrap.play() volume:" + volume);
        player.setVolume(volume, volume);
      }else if(streamType == AudioManager.STREAM_VOICE_CALL){
        // For the call stream the speaker is forced off and the mode is set to in-call until the
        // player is released. speakerWasOn is recorded here but never restored in this class.
        speakerWasOn = audioManager.isSpeakerphoneOn();
        if(speakerWasOn){
          audioManager.setSpeakerphoneOn(false);
        }
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        inCallMode = true;
        // the music volume that the end of playback puts back
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        player.setAudioStreamType(streamType);
      }

      // prepare() is synchronous, so this call blocks until the file is ready; on any caught
      // failure the method returns with the new player unstarted, and the next play() releases it.
      player.prepare();
    } catch (IllegalArgumentException e) {
      Logger.logException("MediaWrap.playRecord():" + e.getMessage());
      e.printStackTrace();
      return;
    } catch (IllegalStateException e) {
      Logger.logException("MediaWrap.playRecord():" + e.getMessage());
      e.printStackTrace();
      return;
    } catch (IOException e) {
      Logger.logException("MediaWrap.playRecord():" + e.getMessage());
      e.printStackTrace();
      return;
    }
    // The completion and error listeners are attached only after start and are given this
    // instance.
    player.start();
    MediaWrap.setWaveState(waveView, false);
    player.setOnCompletionListener(new PlaybackCompletionListener(this));

    player.setOnErrorListener(new PlaybackErrorListener(this));

  }

  public final boolean isPlaying() {
    return player != null && player.isPlaying();
  }

  /**
   * Called by the completion and error listeners: no file is playing any more, as after stop().
   */
  static void resetPlayState(MediaWrap media) {
    media.currentFile = null;
  }

  public final void stop() {
    if (player != null) {
      // Nothing happens unless the player is playing; an unstarted player is left for play() or
      // release() to free.
      if (player.isPlaying()) {
        currentFile = null;
        player.stop();
        // releasePlayer now sees a stopped player, so it releases it, leaves in-call mode if set
        // and resets the wave view.
        releasePlayer();
        if(waveView != null){
          waveView.stopPlayback();
          MediaWrap.setWaveState(waveView, true);
          waveView = null;
        }
      }
    }
  }

  public final void release() {
    releasePlayer();

    if (recorder != null) {
      recorder.release();
    }
  }
}
