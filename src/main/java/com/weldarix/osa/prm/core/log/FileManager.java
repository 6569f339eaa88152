/*
 * Wraps file I/O on an app folder under external storage: it builds paths under that folder and
 * its Portrait subfolder, appends raw bytes or log text to files, reads whole files, and deletes
 * files or folder trees. The byte writers resolve a target path, create missing folders or files,
 * then hand off to writeFile, which appends with RandomAccessFile. Failures are mostly logged and
 * returned as 0, null, "" or false rather than thrown. Several methods are synchronized on the
 * class, and writeBytesLocked also holds fileLock. The needLog.txt marker created here is what
 * Logger checks to turn on file logging.
 */
package com.weldarix.osa.prm.core.log;

import android.os.Environment;
import android.util.Log;

import com.weldarix.osa.prm.utils.MediaWrap;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.Utility;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

public final class FileManager {

    /**
     * Shared monitor: writeBytesLocked holds it together with the class monitor, so external code
     * that also synchronizes on fileLock is serialized against those writes. No other method here
     * takes it.
     */
    public static Object fileLock = new Object();

    /**
     * Returns the file's length, narrowed to int, after reading up to its first 7 bytes into
     * headBuffer. A missing file or any exception gives 0. headBuffer needs at least 7 bytes,
     * otherwise read throws and the result is 0. When headBuffer is null, a local 7-byte array is
     * used, so the caller does not receive the header bytes.
     */
    public static int readFileLength(String filename, byte[] headBuffer) {
        DataInputStream dis = null;
        try {
            if (headBuffer == null)
                headBuffer = new byte[7];
            File file = new File(filename);
            if (!file.exists())
                return 0;
            // The length is taken before the stream is opened, so a file that exists but cannot be
            // opened still reaches the catch and yields 0.
            int ret = (int) file.length();
            FileInputStream fileinput = new FileInputStream(filename);
            dis = new DataInputStream(new BufferedInputStream(fileinput));
            dis.read(headBuffer, 0, 7);
            dis.close();
            return ret;
        } catch (Exception e) {
            Logger.logException("IOManager.readfile(): " + e.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    Logger.logException("IOManager.readfile(): stream" + e.getMessage());
                }
            }
        }
        return 0;
    }

    /**
     * Writes to filename if one is given, else to a name derived from userId. An empty userId with
     * no filename returns "" without writing. Returns the path written, or "" on failure.
     */
    public static synchronized String writeVoiceFile(String userId, byte[] buffer, String filename) {
        String result = filename;
        if (StringUtils.isEmpty(filename)) {
            if (StringUtils.isEmpty(userId)) {
                Logger.logError("IOManager.writeVoiceFile. filename==null && userId==null");
                return "";
            }
            result = MediaWrap.getRecordFileName(userId);
        }
        return writeFile(buffer, result);
    }

    /**
     * sdCardPath is appended directly to the Portrait folder path, which ends in '/', so it should
     * be a bare file name. A failed folder creation is not checked here; writeFile then returns ""
     * when it cannot open the file.
     */
    public static String writePortraitFile(String sdCardPath, byte[] buffer) {
        if (!isPortraitFolderExists())
            createPortraitFolder();

        String fullPath = getPortraitFolderPath() + sdCardPath;
        return writeFile(buffer, fullPath);
    }

    /**
     * Holds both the class monitor and fileLock, and discards writeFile's result.
     */
    public static synchronized void writeBytesLocked(byte[] buffer, String filepath) {
        synchronized (fileLock) {
            writeFile(buffer, filepath);
        }
    }

    /**
     * Removes the whole default folder tree, including the Portrait subfolder and any log files in
     * it.
     */
    public static synchronized boolean deleteDefaultFolder() {
        return deleteDirectory(getDefaultFolderPath());
    }

    /**
     * Appends a line break and then content to filename inside the default folder. Returns false
     * only when external storage is not mounted. Past that check it returns true even if the write
     * fails, because IO errors are only logged.
     */
    public static boolean appendLogFile(String filename, String content) {
        if (!isExternalStorageReady()) {
            return false;
        }

        // A missing folder is created together with the file. The second check covers an existing
        // folder with a missing file.
        if (!isDefaultFolderExists())
            createFileIfMissing(filename);

        boolean isExists = new File(resolveDefaultPath(filename)).exists();
        if (!isExists)
            createFileIfMissing(filename);

        String path = resolveDefaultPath(filename);

        FileOutputStream fw = null;
        OutputStreamWriter out = null;
        try {
            // true opens in append mode, so earlier entries are kept, and the leading \r\n puts
            // each entry on a new line.
            fw = new FileOutputStream(path, true);
            out = new OutputStreamWriter(fw);
            out.write("\r\n");
            out.write(content);
            out.close();
            fw.close();
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, it is recreated for the next call. This call's content
            // is not written.
            Log.e("IOManager.WriteFile.FileWriter", e.getMessage());
            createFileIfMissing(filename);
        } catch (IOException ioex) {
            Log.e("IOManager.WriteFile.FileWriter", ioex.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e("IOManager.WriteLogFile", e.getMessage());
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ex) {
                    Log.e("IOManager.WriteFile.fw.close", ex.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Serialized only by the class monitor; it does not take fileLock.
     */
    public static synchronized byte[] readFileBytesLocked(String filename) {
        return readFileBytes(filename);
    }

    /**
     * Deletes a file or a folder tree. An empty path counts as nothing to delete and returns true.
     * The result is false only when an exception is thrown, so a folder that still cannot be
     * removed also yields true.
     */
    public static synchronized boolean deleteDirectory(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            Logger.logInfo("IOManager.deleteDirectory(): filePath == null");
            return true;
        }
        boolean flag = true;
        try {
            File file = new File(filePath);
            // A plain delete succeeds for a file or an empty folder, so the recursive walk runs
            // only when that first delete fails.
            if (file.delete()) {
                return true;
            }

            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        } else {
                            // Recursive results are ignored; the final delete below fails if any
                            // child remains.
                            deleteDirectory(files[i].getPath());
                        }
                    }
                }

                if (file.delete()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.logException("IOManager.deleteDirectory():" + e.getMessage());
            flag = false;
        }
        return flag;
    }

    /**
     * filename is relative to the default folder. Returns false when storage is unmounted or the
     * delete fails.
     */
    public static boolean deleteVoiceFile(String filename) {
        if (!isExternalStorageReady())
            return false;
        filename = resolveDefaultPath(filename);
        File delfile = new File(filename);
        return delfile.delete();
    }

    /**
     * Creates the marker that hasNeedLogFlag looks for. Logger caches that check after its first
     * use, so creating the marker later has no effect until Logger.netLogChecked is reset.
     */
    public static boolean createNeedLogFile() {
        String path = getDefaultFolderPath() + "needLog.txt";
        return createEmptyFile(path);
    }

    /**
     * An empty name returns false before any File is built.
     */
    public static synchronized boolean deleteFile(String file) {
        if (StringUtils.isEmpty(file))
            return false;
        File delfile = new File(file);
        return delfile.delete();
    }

    public static boolean deletePortraitFile(String filename) {
        return deleteFile(getPortraitFolderPath() + filename);
    }

    /**
     * Any existing entry at filepath, file or folder, counts as success. Otherwise the result is
     * that of mkdirs, which also creates missing parents.
     */
    public static boolean ensureDirectory(String filepath) {
        File destDir = new File(filepath);
        if (!destDir.exists()) {
            return destDir.mkdirs();
        }
        return true;
    }

    public static boolean fileExists(String filename) {
        return new File(filename).exists();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Deletes filePath and then its companion text file, if one exists at the name
     * Utility.toTxtFileName gives. If the main delete fails, the companion is left alone and false
     * is returned. Otherwise the result is true unless an existing companion cannot be deleted.
     */
    public static boolean deleteFileAndSidecar(String filePath) {
        if (deleteFile(filePath)) {
            String txtPath = Utility.toTxtFileName(filePath);
            if (fileExists(txtPath)) {
                return deleteFile(txtPath);
            }
            return true;
        }
        return false;
    }

    /**
     * Always ends with a separator, so callers append names directly: "needLog.txt" becomes the
     * external root plus /35Haoyou/needLog.txt. When storage is not mounted, the absolute path
     * /35Haoyou/ is returned.
     */
    public static String getDefaultFolderPath() {
        String strPath = null;
        if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {// 外接SD卡读写权限
            File sdCardDir = Environment.getExternalStorageDirectory();
            strPath = sdCardDir.getAbsolutePath() + File.separator;
            strPath = strPath + "35Haoyou/";
        } else {
            Log.i("IOManager.get35HaoyouDefaultFolderPath", "sd卡没有读写能力1， 使用内部安装文件路径");
            strPath = "/35Haoyou/";
        }
        return strPath;
    }

    public static String getPortraitFolderPath() {
        return getDefaultFolderPath() + "Portrait/";
    }

    public static boolean hasNeedLogFlag() {
        return fileExists(getDefaultFolderPath() + "needLog.txt");
    }

    /**
     * Same test as isExternalStorageMounted, used by the log-append and voice-delete paths.
     */
    private static boolean isExternalStorageReady() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * Any exception while checking counts as the folder being missing.
     */
    private static boolean isDefaultFolderExists() {
        boolean flag = false;
        try {
            String path = getDefaultFolderPath();
            File destDir = new File(path);
            flag = destDir.exists();
        } catch (Exception e) {
            Logger.logException("IOManager.IsCreatePrmVoiceFolder():" + e.getMessage());
            flag = false;
        }
        return flag;
    }

    private static boolean isPortraitFolderExists() {
        boolean flag = false;
        try {
            String path = getPortraitFolderPath();
            File rootdr = new File(path);
            flag = rootdr.exists();
        } catch (Exception e) {
            Logger.logException("IOManager.IsCreatedPrmPortraitFolder():" + e.getMessage());
            flag = false;
        }
        return flag;
    }

    public static boolean createDefaultFolder() {
        String path = getDefaultFolderPath();
        File destDir = new File(path);
        if (!destDir.exists()) {
            return destDir.mkdirs();
        }
        return true;
    }

    /**
     * mkdirs also creates the default folder when it is missing. Returns true when the folder
     * already exists or was just created.
     */
    public static boolean createPortraitFolder() {
        String path = getPortraitFolderPath();
        File rootdr = new File(path);

        if (!rootdr.exists()) {
            Logger.logInfo("IOManager.CreatedPrmVoiceClipFolder()，文件夹不存在");
            boolean isSuccess = rootdr.mkdirs();
            if (isSuccess) {
                Logger.logInfo("IOManager.CreatedPrmVoiceClipFolder()，创建文件夹成功");
                return true;
            } else {
                Logger.logInfo("IOManager.CreatedPrmVoiceClipFolder()，创建文件夹不成功");
            }
            return false;
        }
        return true;
    }

    /**
     * An empty name returns false, and an existing file returns true untouched. createNewFile's
     * own boolean is ignored, so only an IOException yields false.
     */
    private static boolean createEmptyFile(String filename) {
        if (StringUtils.isEmpty(filename)) {
            Logger.logError("IOManager.createEmptyFile, filePath == null");
            return false;
        }
        File f = new File(filename);
        if (!f.exists()) {
            try {
                f.createNewFile();
                return true;
            } catch (IOException e) {
                Logger.logException("IOManager.createEmptyFile， exception=" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    // Appends the buffer to the end of the file, creating the file if needed; returns "" when the
    // file cannot be opened or written
    private static synchronized String writeFile(byte[] buffer, String filename) {
        // An empty name yields "" before any filesystem access.
        if (StringUtils.isEmpty(filename)) {
            Logger.logError("IOManager.writeFile. filename == null");
            return "";
        }
        String result = filename;
        try {
            File f = new File(filename);
            // A failed explicit creation is only printed. Opening in "rw" mode below also creates
            // the file, and it throws FileNotFoundException (result "") when that is impossible,
            // for example when the parent folder is missing.
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            RandomAccessFile raf;
            raf = new RandomAccessFile(filename, "rw");
            try {
                // Seeking to the current length makes every write an append. A 10-byte file given
                // a 4-byte buffer gets it at offsets 10 to 13 and grows to 14 bytes.
                raf.seek(raf.length());
                raf.write(buffer);
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Plain concatenation with the default folder path, which already ends in '/'.
     */
    private static String resolveDefaultPath(String filename) {
        StringBuffer sb = new StringBuffer(64);
        sb.append(FileManager.getDefaultFolderPath()).append(filename);
        return sb.toString();
    }

    /**
     * Creates the default folder, but no deeper folders named inside filename, and then the empty
     * file if it is missing. Returns the resolved path whether or not creation succeeded; failures
     * are only logged.
     */
    private static String createFileIfMissing(String filename) {
        String filePath = resolveDefaultPath(filename);
        File f = new File(filePath);
        if (!f.exists()) {
            boolean result = FileManager.createDefaultFolder();
            if (result) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    Log.e("IOManager.CreateFile.IOException", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                Log.e("IOManager.CreateFile", "创建文件夹不成功!");
            }
        }
        return filePath;
    }

    /**
     * Returns the whole file in an array sized from its length. A missing file or any exception
     * gives null, and an empty file gives a zero-length array.
     */
    public static byte[] readFileBytes(String filename) {
        DataInputStream dis = null;
        try {
            File file = new File(filename);
            if (!file.exists())
                return null;
            int size = (int) file.length();
            FileInputStream fileinput = new FileInputStream(filename);
            dis = new DataInputStream(new BufferedInputStream(fileinput));
            byte[] ret = new byte[size];
            dis.read(ret, 0, size);
            return ret;
        } catch (Exception e) {
            Logger.logException("IOManager.readfile(): " + e.getMessage());
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    Logger.logException("IOManager.readfile(): stream" + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Returns readFileBytes' result unchanged; a null or empty result is only logged as an error.
     */
    public static byte[] loadAmrData(String file) {
        byte[] data = null;
        data = readFileBytes(file);

        if (data == null || data.length == 0)
            Logger.logError("IOManager.loadAmrBuffer(), buffer == null");
        return data;
    }

}
