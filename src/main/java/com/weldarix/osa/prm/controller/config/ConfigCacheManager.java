/*
 * Persists ConnectParams to an app-private file named Config as a 4-byte length prefix followed by
 * the bytes from toBytes. loadConfig reads the prefix, reads that many bytes, wraps them in a
 * ResponsePacket and lets ConfigRequest.parseConfig fill the caller's ConnectParams. isConfigExist
 * only tests whether the file opens, and deleteConfig removes it. Errors are logged and reported
 * as false instead of being thrown.
 */
package com.weldarix.osa.prm.controller.config;

import android.content.Context;

import com.weldarix.osa.prm.core.http.ConfigRequest;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.ConnectParams;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.utils.ByteUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ConfigCacheManager {

	private Context context;

	public ConfigCacheManager(Context context) {
		this.context = context;
	}

	/**
	 * Check whether the local cache exists
	 * 
	 * @return true if the cache file can be opened
	 */
	public boolean isConfigExist() {
		Logger.logInfo("ConfigCacheManager.isConfigExist()");
		FileInputStream fis = null;
		try {

			// With no files directory nothing can have been saved, so the method answers false
			// without trying to open the file.
			if (!context.getFilesDir().exists()) {
				return false;
			}
			// The stream is opened only to prove the file exists and is closed in finally.
			fis = this.context.openFileInput("Config");
			return true;
		} catch (FileNotFoundException e) {
			Logger.logException("LoadCofigCache file not find");
		} catch (Exception e) {
			Logger.logException("LoadCofigCache unkown error");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				Logger.logException("LoadCofigCache io is error");
			}
		}
		return false;

	}

	/**
	 * Load the local cache
	 * 
	 * @param config
	 *            receives the cached configuration
	 * @return true if the cache was loaded
	 */
	public boolean loadConfig(ConnectParams config) {
		Logger.logInfo("ConfigCacheManager.LoadCofigCache()");

		FileInputStream fis = null;
		DataInputStream dis = null;

		try {
			if (!context.getFilesDir().exists()) {
				return false;
			}
			fis = context.openFileInput("Config");

			dis = new DataInputStream(fis);
			// readInt reads the 4-byte big-endian prefix written by writeInt in saveConfig; a
			// negative value makes the array allocation throw, which ends in the catch-all branch
			// and returns false.
			int size = dis.readInt();
			byte[] param = new byte[size];
			// Fewer bytes than the length prefix (a truncated file) count as no cache, like -1
			// (no bytes after the prefix).
			int result = fis.read(param);

			// For example, a prefix of 100 followed by only 60 bytes gives result 60, so type is
			// reset to 0; only this path calls setType(0).
			if (result != size) {
				config.setType(0);
				return false;
			}
			// The packet is built from the payload alone, without the length prefix.
			ResponsePacket res = new ResponsePacket(param);

			ConfigRequest.parseConfig(config, res);
			return true;
		} catch (FileNotFoundException e) {
			Logger.logException("LoadCofigCache file not find");
		} catch (IOException e) {
			Logger.logException("LoadCofigCache io is error");

		} catch (Exception e) {
			Logger.logException("LoadCofigCache unkown error");
		} finally {
			try {
				if (fis != null) {
					fis.close();
					if (dis != null) {
						dis.close();
					}
				}
			} catch (IOException e) {
				Logger.logException("LoadCofigCache io is error");
			}
		}
		return false;
	}

	public boolean deleteConfig() {
		// The result of deleteFile is ignored, so true is returned even when no file existed.
		context.deleteFile("Config");
		return true;
	}

	/**
	 * Write the local cache
	 * 
	 * @param config
	 *            configuration to store
	 * @return true if the cache was written and closed
	 */
	public boolean saveConfig(ConnectParams config) {
		Logger.logInfo("ConfigCacheManager.WriteCofigCache()");
		byte[] buffer = config.toBytes();
		// When ByteUtils.isNotEmpty rejects the buffer, nothing is written and any existing file
		// is left as it was.
		if (!ByteUtils.isNotEmpty(buffer)) {
			return false;
		}
		int size = buffer.length;
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		boolean saved = false;

		try {
			// MODE_PRIVATE without append replaces any earlier content of the file.
			fos = context.openFileOutput("Config", Context.MODE_PRIVATE);
			dos = new DataOutputStream(fos);
			// For a 120-byte buffer the file becomes 124 bytes: the prefix holding 120, then the
			// payload.
			dos.writeInt(size);
			dos.write(buffer);
			saved = true;
		} catch (FileNotFoundException e) {
			Logger.logException("WriteCofigCache file not find");
		} catch (IOException e) {
			Logger.logException("WriteCofigCache io is error");
		} finally {
			try {
				if (fos != null) {
					if (dos != null) {
						dos.close();
					}
					fos.close();
				}
			} catch (IOException e) {
				Logger.logException("WriteCofigCache io is error");
				// A close error turns a completed write into a false result.
				saved = false;
			}
		}
		return saved;
	}

}
