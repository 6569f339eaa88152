/*
 * Static helpers: random byte arrays, a 16-byte device identifier built from the telephony device
 * ID (or random bytes when it is empty), and human-readable byte sizes.
 */
package com.weldarix.osa.prm.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.weldarix.osa.prm.utils.StringUtils;

public final class CoreUtil {

    public static byte[] randomBytes(int length) {
        byte[] id = new byte[length];
        for (int i = 0; i < length; ++i) {
            id[i] = (byte) (Math.random() * 255.0);
        }
        return id;
    }

    /**
     * 得到设备唯一马的GUID
     *
     * @return 16字节马的全局唯一设备标识
     */
    public static byte[] deviceGuid(Context ctx) {
        String deviceId = ((TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        byte[] ret = null;
        if (StringUtils.isNotEmpty(deviceId)) {
            ret = new byte[16];
            if (deviceId.length() > 15) {
                deviceId = deviceId.substring(0, 15);
            }
            for (int i = 0; i < deviceId.length(); i++) {
                ret[i + 1] = (byte) deviceId.charAt(i);
            }
        } else {
            ret = CoreUtil.randomBytes(16);
        }
        // Byte 0 is forced to 0x01 in both branches, so the ID string occupies only bytes 1 to 15,
        // which is why it is cut to 15 characters. Shorter IDs leave zero bytes at the end.
        ret[0] = 0x01;
        return ret;
    }

    /**
     * 格式化大小
     *
     * @param size 数据字节数
     * @return String 转换后返回字串
     */
    public static String formatSize(int size) {
        double convert = size;
        // Example: 1536 gives "1.50KB", while 512 gives "512.0B" because the double is
        // concatenated directly.
        if (convert >= 1024 * 1024) {
            return String.format("%.2f", (convert / (1024 * 1024))) + "MB";
        } else if (convert >= 1024) {
            return String.format("%.2f", (convert / 1024)) + "KB";
        } else {
            return convert + "B";
        }
    }
}
