/*
 * Keeps one download record in the private "download" preferences file so it can be read back,
 * saved over or cleared. getDownloadFiles and saveDownloadFile both open the shared prefs field on
 * first use and then reuse it. clearDownloads reads the record through getDownloadFiles, deletes
 * its local file, then overwrites the record with a blank one through saveDownloadFile.
 */
package com.weldarix.osa.prm.controller.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldarix.osa.prm.activities.ActivityStack;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.model.AttachmentInfo;
import com.weldarix.osa.prm.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

public final class DownloadStore {
	/**
	 * Shared by all static methods; whichever of getDownloadFiles or saveDownloadFile runs first
	 * opens it, and later calls reuse that instance.
	 */
	private static SharedPreferences prefs;

	private static String prefsName = "download";
	
	private String nameKey = "Name";
	private String fileSizeKey = "FileSize";
	private String fileUrlKey = "FileUrl";
	private String fileHashKey = "FileHash";
	private String localPathKey = "LocalPath";
	private String downloadSizeKey = "DownloadSize";
	

	/**
	 * Returns a list holding at most one AttachmentInfo, rebuilt from the stored keys; any failure
	 * or incomplete record yields an empty list, never null.
	 */
	public static ArrayList getDownloadFiles(){
		Logger.logInfo("getDownloadFiles");
		AttachmentInfo attment = null;
		ArrayList downloadFiles;
		try{
			if(prefs == null){
				Context context = ActivityStack.getInstance().getCurrentActivity();
				// With no current activity, the engine's context is used so the preferences can
				// still be opened.
				if(context == null){
					context = PrmEngine.getInstance().getContext();
				}
				prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
			}
			
			String name = "";
			int size = 0;
			String hash = "";
			String url = "";
			String localPath = "";
			int downloadSize = 0;
			
			// A ClassCastException means a key holds a value of another type; keys read before it
			// keep their values, later ones stay at the defaults above, and the check below
			// usually rejects the result.
			try{
				name = prefs.getString("Name", "");
				size = prefs.getInt("FileSize", 0);
				hash = prefs.getString("FileHash", "");
				url = prefs.getString("FileUrl", "");
				localPath = prefs.getString("LocalPath", "");
				downloadSize = prefs.getInt("DownloadSize", 0);
			}catch(ClassCastException e){
				Logger.logException("getNextMessageID");
			}
			
			// Name must be non-blank, size positive, and hash and url non-empty; the blank record
			// written by clearDownloads (size 0) fails this, so after clearing the list comes back
			// empty.
			if(StringUtils.isNotBlank(name) && size > 0
					&& StringUtils.isNotEmpty(hash) 
					&& StringUtils.isNotEmpty(url)){
				attment = new AttachmentInfo(name,size,hash,url);
				attment.setLocalPath(localPath);
				attment.setDownloaded(downloadSize);
			}
		}catch (Exception e) {
			Logger.logException("getDownloadFiles unkown error"+e.getMessage());
		}
		// Built after the try so the caller gets a list even when reading threw.
		downloadFiles = new ArrayList();
		if(attment != null){
			downloadFiles.add(attment);
		}
		return downloadFiles;
	}
	
	/**
	 * Overwrites the single stored record with all six values in one commit; a null attachment is
	 * ignored.
	 */
	public static void saveDownloadFile(AttachmentInfo _attachment){
		if(_attachment == null){
			return;
		}
		try{
			if(prefs == null){
				// Unlike getDownloadFiles there is no engine-context fallback; if
				// getCurrentActivity returns null the call throws, the handler below logs it, and
				// nothing is written.
				prefs = ActivityStack.getInstance().getCurrentActivity()
				.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("DownloadSize", _attachment.getDownloaded());
			editor.putString("Name", _attachment.getName());
			editor.putInt("FileSize", _attachment.getSize());
			editor.putString("FileHash", _attachment.getUrl());
			editor.putString("FileUrl", _attachment.getThumbUrl());
			editor.putString("LocalPath", _attachment.getLocalPath());
			// commit writes synchronously, so a following getDownloadFiles sees the new values.
			editor.commit();
		}catch (Exception e) {
			Logger.logException("getDownloadFiles unkown error");
		}
	}
	
	/**
	 * Does nothing unless getDownloadFiles currently returns a valid record.
	 */
	public static void clearDownloads() {
		Logger.logInfo("DownloadManager.clear");
		//获得现有下载文件列表
		ArrayList downloadFiles = getDownloadFiles();
		if((downloadFiles != null) && (downloadFiles.size() > 0)){
			for(AttachmentInfo attachment : (ArrayList<AttachmentInfo>)downloadFiles){
				// Records with an empty local path have no file to remove; delete failures are
				// swallowed so the record is still cleared.
				if((attachment != null) && (StringUtils.isNotEmpty(attachment.getLocalPath()))){
					try {
						File file = new File(attachment.getLocalPath());
						if(file.exists()){
							file.delete();
						}
					} catch (Exception e) {
							
					}
				}
			}
			//清空下载文件列表信息
			AttachmentInfo attachment = new AttachmentInfo("",0,"","");
			// Saving a record with empty strings and size 0 makes the validity check in
			// getDownloadFiles fail from then on.
			attachment.setDownloaded(0);
			DownloadStore.saveDownloadFile(attachment);
		}
	} 
	
	
}
