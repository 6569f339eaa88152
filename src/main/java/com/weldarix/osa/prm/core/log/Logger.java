/*
 * Logs messages to logcat and, when the needLog.txt marker exists in the default folder, also
 * appends them to a per-day file through FileManager.appendLogFile. The marker check runs once and
 * is cached in netLogEnabled; setting netLogChecked back to false forces a recheck on the next
 * call. Each public method returns true when file logging is skipped, otherwise appendLogFile's
 * result.
 */
package com.weldarix.osa.prm.core.log;

import android.util.Log;

import com.weldarix.osa.prm.utils.TimeUtils;

public final class Logger {

    /**
     * Public so callers can reset it and make the marker be read again.
     */
    public static boolean netLogChecked = false;

    private static boolean netLogEnabled = false;

    private static boolean isNetLogEnabled() {
        if (!netLogChecked) {
            netLogEnabled = FileManager.hasNeedLogFlag();
            netLogChecked = true;
        }
        return netLogEnabled;
    }

    /**
     * Net, NetParsed, Exception, Interface and Info all follow the marker. Error matches no branch
     * and returns false, so logError only reaches logcat.
     */
    private static boolean isLevelEnabled(LogLevel logLevel) {
        if (logLevel == LogLevel.Net) {
            return isNetLogEnabled();
        } else if (logLevel == LogLevel.NetParsed) {
            return isNetLogEnabled();
        } else if (logLevel == LogLevel.Exception) {
            return isNetLogEnabled();
        } else if (logLevel == LogLevel.Interface) {
            return isNetLogEnabled();
        } else if (logLevel == LogLevel.Info) {
            return isNetLogEnabled();
        }
        return false;
    }

    /**
     * Builds "category time tag message\r\n"; with an empty tag, two spaces follow the time. The
     * file name is the formatted current date plus "-log.txt", so entries go to one file per date.
     */
    private static boolean writeLogLine(String category, String tag, String message) {
        StringBuffer sb = new StringBuffer(128);
        sb.append(category).append(" ");
        sb.append(TimeUtils.currentTimeString()).append(" ");
        sb.append(tag + " ").append(message).append("\r\n");
        return FileManager.appendLogFile(TimeUtils.formatDate(TimeUtils.currentDate()) + "-log.txt", sb.toString());
    }

    public static boolean logException(String message) {
        Log.e("PrmException", message);
        if (!isLevelEnabled(LogLevel.Exception))
            return true;
        return writeLogLine("Exception: ", "", message);
    }
    
    public static boolean logExceptionTagged(String tag, String message) {
    	return logException(tag + ": " + message);
    }

    public static boolean logError(String message) {
        Log.e("PrmError", message);
        if (!isLevelEnabled(LogLevel.Error))
            return true;
        return writeLogLine("Error: ", "", message);
    }
    
    public static boolean logErrorTagged(String tag, String message) {
    	return logError(tag + ": " + message);
    }

    public static boolean logNet(String tag, String message) {
        Log.i("PrmNet", tag + ": " + message);
        if (!isLevelEnabled(LogLevel.Net))
            return true;
        return writeLogLine("NetLog: ", tag, message);
    }

    public static boolean logInfo(String message) {
        Log.i("PrmInfo", message);
        if (!isLevelEnabled(LogLevel.Info))
            return true;
        return writeLogLine("Info: ", "", message);
    }
    
    public static boolean logInfoTagged(String tag, String message) {
    	return logInfo(tag + ": " + message);
    }
}
