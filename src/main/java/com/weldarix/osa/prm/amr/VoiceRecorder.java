/*
 * Captures mono 16-bit microphone audio at 8000 Hz on its own thread and hands it to
 * VoiceRecordManager two chunks at a time. initRecorder must succeed before startRecording; the
 * thread then reads into a fresh array on each pass and batches chunks under a lock. On stop or
 * failure it releases the AudioRecord and sends any pending chunk with an end-of-stream marker.
 */
package com.weldarix.osa.prm.amr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.Utility;

import java.util.ArrayList;

public final class VoiceRecorder extends Thread {
	/**
	 * Static, so every instance shares it.
	 */
	private static Object lock = new Object();
	
	private VoiceRecordManager manager;
	private volatile boolean running;
	private final int sampleRate = 8000;
	private final int bitsPerSample = 16;
	private final int frameMs = 120;
	private final int channelCount = 1;
	private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	private int bufferBytes;
	private int readSize;
	private int chunkSamples;
	private AudioRecord audioRecord;
	private short[] buffer;
	private ArrayList chunks;

	public VoiceRecorder(VoiceRecordManager manager) {
		super();
		this.manager = manager;
		running = false;
	}

	public final boolean initRecorder() {
		// 120 ms at 8000 Hz mono gives 960 samples, and the buffer is 960 × 2 × 16 / 8 = 3840
		// bytes, twice one chunk.
		chunkSamples = frameMs * sampleRate * channelCount / 1000;
		bufferBytes = chunkSamples * 2 * bitsPerSample * channelCount / 8;

		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, audioFormat);
		// A device minimum above the computed size replaces it.
		if (bufferBytes < minBufferSize) {
			bufferBytes = minBufferSize;
			chunkSamples = bufferBytes / 4;
		}

		if (Utility.getEnabled()) {
			bufferBytes = 32768;
			readSize = 1280;
		} else {
			// Half the byte size is its length in 16-bit samples: 3840 bytes give reads of 1920
			// samples.
			readSize = bufferBytes / 2;
		}

		Logger.logInfo("VoiceRecorder.calculateBufferSize(), buffer Size = "
				+ bufferBytes);

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				audioFormat, bufferBytes);

		boolean result = false;
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Logger.logError("VoiceRecorder.VoiceRecorder() _audioRecord.getState() != AudioRecord.STATE_INITIALIZED");
			result = false;
		} else {
			int numberChunks = 2;
			chunks = new ArrayList(numberChunks);
			result = true;
		}

		return result;
	}

	public final boolean isRunning() {
		return running;
	}

	public final void startRecording() {
		// Set before start so the loop sees true on its first check; a Thread starts only once, so
		// each recording needs a new VoiceRecorder.
		running = true;
		super.start();
	}

	public final void stopRecording() {
		// The loop exits only after the current read returns.
		running = false;
	}

	@Override
	public final void run() {
		try {
			chunks.clear();
			
			audioRecord.startRecording();
			
			int count = 0;			
			while (running) {
				// A fresh array each pass, because the previous one now belongs to a queued chunk.
				buffer = new short[readSize];
				
				count = audioRecord.read(buffer, 0, readSize);
				
				PcmChunk chunk = new PcmChunk(buffer, count);
				
				synchronized (lock) {

					chunks.add(chunk);	
					
					int divisor = 2;
					
					if (chunks.size() >= divisor) {					
						boolean isValidateVoiceData = chunks != null
								&& chunks.size() != 0;

						if (!isValidateVoiceData) {
							Logger.logError("VoiceRecorder.copyData, isValidateVoiceData == false");
						} else {
							int numberChunks = 2;
							
							// The full list is handed off and replaced under the lock, so the
							// consumer gets a list this thread no longer touches.
							ArrayList tmp = chunks;
							chunks = new ArrayList(numberChunks);
							if (manager != null)
								manager.addPcmData(tmp);
							else
								Logger.logError("VoiceRecorder.copyData, _voiceRecordManager == null");
						
						}
						
					}

				}
				
				
			}

			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;

			// The marker, appended after any pending chunk, makes the encoder loop stop.
			PcmChunk chunk = new PcmChunk();
			chunks.add(chunk);
			if (manager != null) {
				manager.addPcmData(chunks);
			}

		} catch (Exception e) {
			Logger.logException("VoiceRecorder.run.exception, e=" + e.getMessage());

			if (audioRecord != null) {
				try {
					audioRecord.stop();
					audioRecord.release();
					audioRecord = null;
				} catch (Exception ex) {
				}
			}

			PcmChunk chunk = new PcmChunk();
			chunks.add(chunk);
			if (manager != null)
				manager.addPcmData(chunks);
		}
	}
}
