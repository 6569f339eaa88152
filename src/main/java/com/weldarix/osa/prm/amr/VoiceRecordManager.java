/*
 * Coordinates one recording at a time: startRecord builds the output paths and starts a
 * VoiceRecorder thread and a PcmToAmrTask, and the recorder feeds chunks back through addPcmData
 * to the current encoder. stopRecord only stops capture; the encoder drains its queue, then calls
 * onEncodeComplete, which passes the AMR path to the chat observer.
 */
package com.weldarix.osa.prm.amr;

import com.weldarix.osa.prm.callback.ChatCallback;
import com.weldarix.osa.prm.controller.message.ChatUserId;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.AmrMode;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.TimeUtils;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;

public final class VoiceRecordManager {
	private String fileName;
	private VoiceRecorder recorder;
	private PcmToAmrTask encoder;
	private ChatUserId user;
	private ChatCallback chatObserver;

	private static VoiceRecordManager instance;

	public static VoiceRecordManager getInstance() {
		if (instance == null)
			instance = new VoiceRecordManager();
		return instance;
	}

	/**
	 * Returns the file name only when the given user matches the one that started the recording,
	 * else an empty string; the finished file is reported later through onEncodeComplete.
	 */
	public final String stopRecord(ChatUserId userId) {
		String recordedFile = "";
		
		if (recorder != null) {
			recorder.stopRecording();
			
			if (user == null || userId == null) {
				Logger.logError("VoiceRecordManager.stopRecord, _userid==null || userId==null");
            } else if (user.isSameUser(userId)) {
				recordedFile = fileName;
			}
		} else {
			Logger.logError("VoiceRecordManager.stopRecord, _voiceRecord == null");
        }
		
		return recordedFile;
	}

	public final void setChatObserver(ChatCallback proxy) {
		Logger.logInfo("VoiceRecordManager.setChatObserver()");
		chatObserver = proxy;
	}

	public final void onEncodeComplete(String result) {
		if (chatObserver != null) {
			// A blank encoder result falls back to the stored file name.
			if (StringUtils.isBlank(result)) {
				chatObserver.onRecordStopped(fileName);
            } else {
				chatObserver.onRecordStopped(result);
            }
		} else {
			Logger.logInfo("VoiceRecordManager.pcmToAmrEncoderComplete, _chatListener == null");
        }
	}
	
	public final void addPcmData(ArrayList chunks) {
		// Chunks arriving before any encoder exists are dropped.
		if (encoder != null) {
			encoder.addPcmData(chunks);
        }
	}

	public final boolean startRecord(ChatCallback listener, ChatUserId userId,
			AmrMode mode) {
		// A null listener keeps the previously set observer.
		if (listener != null) {
			chatObserver = listener;
		}
					
		user = userId;
		// userId must not be null, since it is dereferenced here before any check.
		String uid = user.getUserId();
		
		StringBuffer buffer = new StringBuffer();
        FileManager.createDefaultFolder();
        buffer.append(FileManager.getDefaultFolderPath());
        buffer.append(uid);
        buffer.append("/");
        FileManager.ensureDirectory(buffer.toString());
        // The path is the default folder, the user id, a slash, then the current time value from
        // TimeUtils.
        buffer.append(TimeUtils.currentTimeTicks().getTime());
        
        Logger.logInfo("VoiceRecordManager.getRecordFileName, fileName==" + buffer.toString());
        
        fileName = buffer.toString();
        String waveFileName = Utility.toTxtFileName(fileName);
        Logger.logInfo("VoiceRecordManager.getWaveFileName, _waveFileName="+ waveFileName);
        

		boolean result = false;

		recorder = new VoiceRecorder(this);		
		
		// On a failed init no thread or encoder starts, but the file name and recorder fields are
		// already replaced.
		if (recorder.initRecorder()) {
			recorder.startRecording();
			encoder = new PcmToAmrTask(mode, waveFileName, this);			
			encoder.execute(new String[]{fileName});
			result = true;
		}

		return result;
	}

	public final void clearChatObserver() {
		Logger.logInfo("VoiceRecordManager.setNullChatObserver()");
		chatObserver = null;
	}

	public final boolean isRecording() {
		return recorder == null ? false : recorder.isRunning();
	}
}
