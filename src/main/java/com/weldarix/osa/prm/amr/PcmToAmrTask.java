/*
 * Runs AMR encoding on an AsyncTask worker that consumes a blocking queue filled by addPcmData
 * from the recorder thread. The worker takes chunks one at a time, turns each into level bytes and
 * an encoded AMR frame, and appends them to a level file and an AMR file until it meets an
 * end-of-stream chunk or is cancelled. The encoder handle and both streams live only inside
 * encodeInBackground; once it returns, onPostExecute hands the AMR file name to the
 * VoiceRecordManager observer.
 */
package com.weldarix.osa.prm.amr;

import android.os.AsyncTask;

import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.AmrMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class PcmToAmrTask extends AsyncTask {
    private AmrMode mode;

    private String waveFileName;

    private VoiceRecordManager observer;

    /**
     * Unbounded, so put never waits for space; each queued chunk passes from the recorder thread
     * to the worker.
     */
    private BlockingQueue pcmQueue = new LinkedBlockingQueue();

    public PcmToAmrTask(AmrMode mode, String waveFileName,
            VoiceRecordManager observer) {
        this.mode = mode;
        this.waveFileName = waveFileName;
        this.observer = observer;
    }

    private String encodeInBackground(String... params) {
        Logger.logInfo("PcmToAmrDecAsyncTask.doInBackground. start");

        // The AMR path comes from the first execute argument; the level file path was given to the
        // constructor.
        String amrFileName = params[0];

        AMRNBEncDec codec = new AMRNBEncDec();
        int encodeHandle = codec.Encoder_Interface_init(0);

        FileOutputStream amrFileStream = openAmrFile(amrFileName);
        FileOutputStream waveFileStream = null;
        SessionToken token = new SessionToken();

        if (amrFileStream == null) {
            Logger.logError("PcmToAmrDecAsyncTask.doIsBackground() fs == null");
        } else {
            // The level file opens only when the AMR file opened, so after a failed AMR open both
            // writes are skipped while chunks are still taken and encoded.
            waveFileStream = openWaveFile(waveFileName);
        }

        // Cancellation is checked only between chunks; while take blocks, a cancel ends the loop
        // only if it interrupts the thread, which leaves chunk null and breaks below.
        while (!isCancelled()) {
            PcmChunk chunk = null;

            try {
                chunk = (PcmChunk) pcmQueue.take();
            } catch (Exception e) {
            }

            if (chunk == null || chunk.isEndOfStream()) {
                break;
            }

            short[] samples = chunk.getSamples();
            // One level byte per 160 samples, so a 1920-sample chunk gives 12 bytes.
            byte[] waveData = AMRNBEncDec.toPeakBytes(samples);
            int frameSize = FrameSizes.getFrameSize(this.mode);

            // encoder mode index expected by the native codec
            int amrMode;
            switch (this.mode) {
            case AMR475:
                amrMode = 0;
                break;
            case AMR515:
                amrMode = 1;
                break;
            case AMR590:
                amrMode = 2;
                break;
            case AMR670:
                amrMode = 3;
                break;
            case AMR740:
                amrMode = 4;
                break;
            case AMR795:
                amrMode = 5;
                break;
            case AMR102:
                amrMode = 6;
                break;
            default:
                // Modes not listed fall to index 7, matching the default frame size in FrameSizes.
                amrMode = 7;
                break;
            }

            byte[] amrData = codec.pcm_to_amr(encodeHandle, amrMode, samples,
                    160, frameSize, 0);
            if (amrData == null) {
                Logger.logError("PcmToAmr.convertPcmToAmr(). amrBuffer==null");
            }

            EncodedFrame amr = new EncodedFrame(token, waveData, amrData);

            if (amrFileStream != null) {
                try {
                    amrFileStream.write(amr.getAmrData());
                } catch (Exception e) {
                    Logger.logException("PcmToAmrDecAsyncTask.doIsBackground(), fs.write exception = "
                            + e.getMessage());
                    // After one failed write the stream is closed and abandoned.
                    try {
                        amrFileStream.close();
                    } catch (Exception ex) {
                    }
                    // With the field null, later AMR writes and the final flush are skipped, but
                    // encoding and level writes go on.
                    amrFileStream = null;
                }
            }

            if (waveFileStream != null) {
                try {
                    waveFileStream.write(amr.getWaveData());
                } catch (Exception e) {
                    Logger.logException("PcmToAmrDecAsyncTask.doIsBackground(), waveStream.write exception = "
                            + e.getMessage());
                }
            }

            amr.clear();
        }

        // Both streams close before the encoder exit, and the name is returned whether or not the
        // writes succeeded.
        if (amrFileStream != null) {
            try {
                amrFileStream.flush();
                amrFileStream.close();
            } catch (Exception e) {
                Logger.logException("PcmToAmrDecAsyncTask.doIsBackground(), amrFileStream.close exception="
                        + e.getMessage());
            }
        }

        if (waveFileStream != null) {
            try {
                waveFileStream.flush();
                waveFileStream.close();
            } catch (Exception e) {
                Logger.logException("PcmToAmrDecAsyncTask.doIsBackground(), waveStream.close exception="
                        + e.getMessage());
            }
        }

        codec.Encoder_Interface_exit(encodeHandle);

        Logger.logInfo("PcmToAmrDecAsyncTask.doIsBackground, after call Encoder_Interface_exit");

        return amrFileName;
    }

    /**
     * Creates the default folder when the target file does not exist yet, then starts the file
     * with the AMR text header; any failure closes the partial stream and returns null.
     */
    private static FileOutputStream openAmrFile(String amrFileName) {
        if (!FileManager.fileExists(amrFileName)) {
            FileManager.createDefaultFolder();
        }

        FileOutputStream fs = null;

        try {
            fs = new FileOutputStream(amrFileName);

            String head = "#!AMR\n";// \n为换行符
            fs.write(head.getBytes());
        } catch (Exception e) {
            if (fs != null) {
                try {
                    fs.close();
                } catch (Exception ex) {
                }
            }
            fs = null;
        }

        return fs;
    }

    private static FileOutputStream openWaveFile(String fileName) {
        FileOutputStream fs = null;

        // The lock is held only for the open, not for the later writes.
        synchronized (FileManager.fileLock) {
            try {
                fs = new FileOutputStream(fileName);
            } catch (Exception e) {
                Logger.logException("PcmToAmrDecAsync.createWaveDataFile, exception="
                        + e.getMessage() + "; wavefile=" + fileName);
                fs = null;
            }
        }

        return fs;
    }

    /**
     * Called from the recorder thread through VoiceRecordManager; chunks are queued in list order,
     * and an interrupted put loses that chunk after logging.
     */
    public final void addPcmData(ArrayList pcmList) {
        if (pcmList == null || pcmList.size() <= 0) {
            Logger.logInfo("PcmToAmrDecAsync.addPcmData, pcmList is empty");
            return;
        }

        Iterator it = pcmList.iterator();

        while (it.hasNext()) {
            PcmChunk chunk = (PcmChunk) it.next();
            try {
                pcmQueue.put(chunk);
            } catch (Exception e) {
                Logger.logException("PcmToAmrDecAsync.addPcmData, put exception, ex="
                        + e.getMessage());
            }
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The cast holds because VoiceRecordManager passes a String array to execute, which
        // arrives here as the params array.
        return encodeInBackground((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the main thread after the worker returns; AsyncTask skips it for a cancelled
        // task.
        String amrFileName = (String) result;

        Logger.logInfo("PcmToAmrDecAsync.onPostExecute, doInBackground is called");

        if (observer != null) {
            observer.onEncodeComplete(amrFileName);
        } else {
            Logger.logInfo("PcmToAmrDecAsync.onProgressUpdate, _observer==null");
        }

        super.onPostExecute(amrFileName);
    }

}
