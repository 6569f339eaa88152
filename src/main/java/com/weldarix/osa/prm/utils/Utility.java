/*
 * Static helpers used across the app: estimating the length of AMR voice data from one header byte
 * and the data size, choosing a bitmap sample size, showing centered toasts, reading the app's
 * version, judging the ringer state and playing short notification sounds, plus small checks and
 * formatters. Both AMR duration paths, from a file and from memory, end in computeAmrDuration. The
 * ringer helpers share getRingerStatus, whose codes decide both whether a sound plays and whether
 * the phone counts as silent. One bitmap is cached in a static field.
 */
package com.weldarix.osa.prm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.weldarix.osa.prm.activities.R;
import com.weldarix.osa.prm.controller.PrmService;
import com.weldarix.osa.prm.core.log.FileManager;
import com.weldarix.osa.prm.core.log.Logger;

import java.util.Date;

/**
 * Utility class - its methods do not relate to java components (e.g. activity,
 * handler, etc.)
 */
public final class Utility {

  public static boolean debugMode = false;
  public static boolean testEnvironment = false;
  /**
   * Private and not reassigned in this class, so getReady() and getEnabled() return true.
   */
  private static boolean ready = true;
  private static boolean enabled = true;
 
  public static Object timeLock = new Object();
  public static Object fileLock = new Object();

  private static Bitmap defaultWave;
  /**
   * NaN passes through unchanged, since NaN < 1.0 is false.
   */
  public static double atLeastOne(double d) {
    if (d < 1.0D) {
      return 1;
    } else {
      return d;
    }
  }

  public static double secondsBetween(Date begin, Date end) {
    // Positive when begin is later; the millisecond difference is divided as a long, so 2500 ms
    // gives 2.0, not 2.5.
    return (begin.getTime() -  end.getTime())/1000;
  }

  public static float getAmrDuration(String amrFileName) {
    // Seven bytes reach byte 6, the mode byte that follows the 6 bytes computeAmrDuration
    // subtracts; the length returned by FileManager.readFileLength is the size used for the frame
    // count.
    byte[] buffer = new byte[7];
    int fileLength = FileManager.readFileLength(amrFileName, buffer);

    return computeAmrDuration(buffer, fileLength);
  }

  private static float computeAmrDuration(byte[] voiceBuffer, int fileLength) {
    AmrMode amrMode;
    float floatDuration = 0f;
    // All frames are taken to have the size of the mode found in bits 3 to 6 of byte 6; buffers of
    // 6 bytes or fewer give 0.
    if (ByteUtils.isNotEmpty(voiceBuffer) && voiceBuffer.length > 6) {
      // The mask drops the sign bits that shifting a negative byte brings in.
      amrMode = AmrMode.fromCode((voiceBuffer[6] >> 3) & 0x0F);
      int sizePerFrame = 1; // 1-byte of frame-header
      switch (amrMode) {
      // Any mode not listed, AMR122 among them, takes 31 payload bytes.
      default:
        sizePerFrame += 31;
        break;
      case AMR102:
        sizePerFrame += 26;
        break;
      case AMR795:
        sizePerFrame += 20;
        break;
      case AMR740:
        sizePerFrame += 19;
        break;
      case AMR670:
        sizePerFrame += 17;
        break;
      case AMR590:
        sizePerFrame += 15;
        break;
      case AMR515:
        sizePerFrame += 13;
        break;
      case AMR475:
        sizePerFrame += 12;
        break;
      }
      // Example: 3206 bytes in AMR122 mode give (3206 - 6) / 32 = 100 frames, or 2.0 seconds; the
      // division is in float, so a partial last frame adds a fraction.
      floatDuration = (float) (fileLength - 6) / sizePerFrame * 0.020f; // Each frame takes 20ms
    }

    return floatDuration;
  }

  public static int calculateInSampleSize(BitmapFactory.Options options,
      int maxNumOfPixels) {
    double w = options.outWidth;
    double h = options.outHeight;
    int initialSize, roundedSize;
    // A maxNumOfPixels of -1 means no limit: the initial size is 1 and the result is always 1.
    if (maxNumOfPixels == -1) {
      initialSize = 1;
    } else {
      // Example: 1000x800 with maxNumOfPixels 5000 gives ceil(sqrt(160)) = 13, which rounds up to
      // 16.
      initialSize =
          (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
    }
    if (128 >= initialSize && maxNumOfPixels == -1) {
      roundedSize = 1;
    } else if (initialSize <= 8) {
      // Sizes up to 8 round up to a power of two, for example 3 becomes 4 and 5 becomes 8; larger
      // ones round up to a multiple of 8.
      roundedSize = 1;
      while (roundedSize < initialSize) {
        roundedSize <<= 1;
      }
    } else {
      roundedSize = (initialSize + 7) / 8 * 8;
    }
    return roundedSize;
  }

  public static AmrMode getAmrFrameType(byte[] voiceBuffer) {
    AmrMode amrMode;
    if (ByteUtils.isNotEmpty(voiceBuffer) && voiceBuffer.length > 6) {
      // Decoded as in computeAmrDuration; a buffer of 6 bytes or fewer falls back to AMR122.
      amrMode = AmrMode.fromCode((voiceBuffer[6] >> 3) & 0x0F);
    } else {
      Logger.logError("Utility.getAmrFrameSize. voiceData==null");
      amrMode = AmrMode.AMR122;
    }
    return amrMode;
  }

  public static String toQuotedInt(int x) {
    return new StringBuffer().append(x).append("\"").toString();
  }

  public static String getSubscriberId(Context context) {
    TelephonyManager mgr =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return mgr.getSubscriberId();
  }

  public static void showToast(Context context, int resId) {
    Toast toast =
        Toast.makeText(context.getApplicationContext(), context.getString(resId),
            Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  public static void showToast(Context context, String msg) {
    Toast toast =
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * @return the ready
   */
  public static boolean getReady() {
    return ready;
  }

  public static boolean isValidCuid(short cuid) {
    boolean result = true;
    // Only 0 is invalid, and it is logged only when debugMode is on.
    if (cuid == 0) {
      result = false;
      if (debugMode) {
        Logger.logInfo("Utility.isValidateCuid(), cuid==0");
      }
    }
    return result;
  }

  public static float getVoiceDuration(byte[] voiceBuffer) {
    float duration = 0f;
    if (!ByteUtils.isNotEmpty(voiceBuffer)) {
      Logger.logError("CorePrmHelper.getDurationOfVoice, voiceBuffer==null");
    } else {
      duration = computeAmrDuration(voiceBuffer, voiceBuffer.length);
    }
    return duration;
  }

  public static int getVersionCode(Context context) {
    PackageManager manager = context.getPackageManager();
    // -1 remains when the package manager cannot find this package.
    int versionCode = -1;
    try {
      PackageInfo info =
          manager.getPackageInfo(context.getPackageName(),
              PackageManager.GET_CONFIGURATIONS);
      versionCode = info.versionCode;
    } catch (NameNotFoundException e) {
    }

    return versionCode;
  }

  private static void playSound(Context context, int resource){
    try {

      // A sound plays only in normal ringer mode, with or without vibration (codes 1 and -1).
      int ringer = Utility.getRingerStatus(context);
      boolean playNotification =
          (ringer == 1)
              || (ringer == -1);
      if (playNotification) {
        // Created with the PrmService instance rather than the passed context, which only decides
        // the ringer check; if create returns null, the next call throws and the catch logs it.
        MediaPlayer player =
            MediaPlayer.create(PrmService.getInstance(), resource);
        // released once the sound is over; an error ends in completion too
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
      }
    } catch (Exception e) {
      Logger.logException("Utility.palySound" + e.getMessage());
    }
  }

  /**
   * @return the enabled
   */
  public static boolean getEnabled() {
    return enabled;
  }

  public static boolean isAboveThreshold(double r) {
    // True for r >= 0.8, and also for NaN, since any comparison with NaN is false.
    return !(r < 0.8);
  }

  public static boolean isValidRowId(int rowid) {
    boolean result = true;
    // Every negative id is rejected; 0 is valid.
    if (rowid == -1 || rowid < 0) {
      result = false;
      Logger.logError("Utility.isValidateRowiD, rowId==-1");
    }
    return result;
  }

  public static boolean isNotBlank(String str) {
    return !StringUtils.isEmpty(str);
  }

  public static synchronized int currentTimeTicks() {
    return (int) (TimeUtils.getCurrentDate().getTime() / 100);
  }

  public static String formatOneDecimalQuoted(double x) {

    // String.format uses the default locale, so the decimal mark may be a comma; 1.96 gives 2.0
    // followed by a double quote.
    return new StringBuffer().append(String.format("%.1f", x)).append("\"")
        .toString();
  }

  public static String getVersionName(Context context) {
    // Stays empty when the package is not found.
    String version = "";
    PackageManager manager = context.getPackageManager();
    try {
      PackageInfo info =
          manager.getPackageInfo(context.getPackageName(),
              PackageManager.GET_CONFIGURATIONS);
      version = info.versionName;
    } catch (NameNotFoundException e) {
    }

    return version;
  }

  public static String toTxtFileName(String amrFileName) {
    String result = "";
    if (!StringUtils.isEmpty(amrFileName)) {
      if (amrFileName.endsWith("amr")) {
        // replace changes every occurrence of amr, not just the ending: a/amr/x.amr becomes
        // a/txt/x.txt; names not ending in amr get .txt appended, and input that
        // StringUtils.isEmpty reports gives an empty string.
        result = amrFileName.replace("amr", "txt");
      } else {
        result = amrFileName + ".txt";
      }
    }

    return result;
  }
  
  public static Bitmap getDefaultWave(Context context){
    // Decoded once and kept in a static field, so later calls get the same bitmap whatever context
    // they pass.
    if(defaultWave == null){
      defaultWave = BitmapFactory.decodeResource(context.getResources(), R.drawable.wave_default);
    }
    return defaultWave;
  }
  
  public static void playMessageIn(Context context){
    playSound(context, R.raw.messagein_li);
  }
  
  public static void playVoiceOut(Context context) {
    playSound(context, R.raw.voiceout);
  }
  
  public static boolean isSilentMode(Context context){
    int status = getRingerStatus(context);
    // Vibrate-only (2) and normal with vibration (-1) both count as silent, while silent mode (4)
    // does not; -1 also lets playSound play.
    return status == 2 || 
        status == -1;
  }
  
  /**
   * Ringer status codes: 4 silent (or failure), 2 vibrate only, -1 normal with
   * vibration, 1 normal without vibration (or no audio service).
   */
  private static int getRingerStatus(Context context) {
    // Stays 4 only when an exception is thrown.
    int ringerStatus = 4;
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager != null) {
        boolean vibrate = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        switch (audioManager.getRingerMode()) {
          case AudioManager.RINGER_MODE_SILENT:
            return 4;
          case AudioManager.RINGER_MODE_VIBRATE:
            return 2;
          case AudioManager.RINGER_MODE_NORMAL:
            return vibrate ? -1 : 1;
          default:
            break;
        }
      }
      // Reached when there is no audio service or the ringer mode is none of the three handled;
      // both give 1.
      ringerStatus = 1;
    } catch (Exception ex) {
    }

    return ringerStatus;
  }
}
