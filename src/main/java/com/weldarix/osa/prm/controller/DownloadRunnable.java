/*
 * Downloads one chunk of the current attachment per run and writes it to the local file at the
 * offset the response reports. When no attachment is active, it takes the next one from
 * PrmDownloadService.updateList. It then sizes the chunk by network type and checks the local file
 * against the response offset. Progress is saved through DownloadStore, and status codes go to the
 * service handler: 1 for done, 100 for progress and -1 for no storage. After a written chunk it
 * sleeps briefly and calls restartDownload, so the file advances as a chain of runs, and failures
 * go to onCheckError.
 */
package com.weldarix.osa.prm.controller;

import android.os.Environment;

import com.weldarix.osa.prm.controller.download.DownloadStore;
import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.http.DownloadRequest;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.log.NetworkStatus;
import com.weldarix.osa.prm.core.model.AttachmentInfo;
import com.weldarix.osa.prm.core.model.ResponseData;
import com.weldarix.osa.prm.utils.ByteUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

final class DownloadRunnable implements Runnable{
	private PrmDownloadService service;

	DownloadRunnable(PrmDownloadService ser){
		this.service = ser;
	}

	@Override
	public final void run(){
		if (service.downloadRunning){
			// An attachment whose downloaded count equals its size is finished, so it is dropped
			// to let the next queued one start.
			if ((service.attachment != null) && (service.attachment.getSize() == service.attachment.getDownloaded()))
				service.attachment = null;
			if (service.attachment == null && PrmDownloadService.updateList.size() > 0){
				// The head of the queue is read and removed together while holding the service
				// lock.
				synchronized (service.lock){
					service.attachment = (AttachmentInfo) PrmDownloadService.updateList.get(0);
					PrmDownloadService.updateList.remove(0);
				}
			}
			// Without mounted external storage the handler gets -1, which DownloadHandler forwards
			// as a failed download.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				service.handler.sendEmptyMessage(-1);
				return;
			}
			if (service.attachment != null){
				PrmDownloadService.newVersion = service.attachment;
				// A recorded offset with no valid local file restarts the download from byte 0.
				if (service.attachment.getDownloaded() > 0 && !service.attachment.isFileValid(-1)){
					Logger.logInfo("StartPos:" + service.attachment.getDownloaded() + " file is exists:" + service.attachment.isFileValid(-1));
					service.attachment.setDownloaded(0);
				}
				// A file already in state 1 is reported complete without sending any request.
				if (service.attachment.getFileState() == 1){
					service.handler.sendEmptyMessage(1);
					return;
				}

				try{
					// The chunk is the remaining byte count capped at 32768 on Wi-Fi or 8192
					// otherwise. For example, 50000 bytes remaining on Wi-Fi gives a 32768-byte
					// request, then 17232 on the next run.
					int size = service.attachment.getSize() - service.attachment.getDownloaded();
					if (NetworkStatus.isWifiConnected(PrmEngine.getInstance().getContext()))
						service.maxChunkSize = 32768;
					else
						service.maxChunkSize = 8192;
					if (size > service.maxChunkSize)
						size = service.maxChunkSize;
					// A remaining count of zero also reports completion.
					if (size == 0){
						service.handler.sendEmptyMessage(1);
					}else{
						Logger.logInfo("begin download：" + service.attachment.getDownloaded() + "-" + service.maxChunkSize);
						PrmDownloadService.startDate = new Date();
						// The attachment travels as the request's extra, and the code below writes
						// through the object returned in response.extra.
						DownloadRequest request = new DownloadRequest(service.attachment.getThumbUrl(), service.attachment.getDownloaded(), size, service.attachment);
						request.execute();
						PrmDownloadService.startDate = new Date();
						ResponseData response = request.getResponse();
						if (ByteUtils.isNotEmpty(response.data)){
							AttachmentInfo attachmentInfo = (AttachmentInfo) response.extra;
							File file = new File(attachmentInfo.getLocalPath());
							try {
							    if (response.length == 0) {//判断接受的数据起始位置是否为0
								if (response.flags != -1) {
								    if ((attachmentInfo.getSize() != response.flags)) {//判断本地记录的大小与服务器返回的是否一致
									if (file.exists()) {//如果已经存在需要先删除再下载
									    file.delete();
									}
									file.createNewFile();
									attachmentInfo.setSize(response.flags);//更新为服务器返回的实际大小
								    }
								}
							    } else { //从中间接受数据
								if (!file.exists()) {//判断本地文件是否存在
								    service.onCheckError();
								    return;
								}
								// When the server offset is behind the local file length, the run
								// returns without an error or a restart; only an offset past the
								// file end deletes the file and reports an error.
								if (response.length != file.length()){//判断要接受的起始位置和本地文件长度是否一致
								    Logger.logInfo("ret.Start:" + response.length + " " + "file.length():" +file.length()); 
								    if (response.length > file.length()) { //起始位置大于当前文件长度时删除文件并报错
									file.delete();
									service.onCheckError();
								    }
								    return;
								}
							    }
							    RandomAccessFile ras = new RandomAccessFile(file, "rw");
							    try {
								// Writing at the response offset rather than appending keeps the
								// file aligned with the byte range the response covers.
								ras.seek(response.length);
								ras.write(response.data);
							    } finally {
								ras.close();
							    }
							    Logger.logInfo("downloaded buffer:" + service.attachment.getDownloaded() + "-" + service.maxChunkSize);
							    // The new downloaded count is the offset plus the bytes received,
							    // for example 32768 + 8192 = 40960.
							    int downloaded = response.length + response.data.length;
							    attachmentInfo.setDownloaded(downloaded);
							    PrmDownloadService.onBufferWritten(service);
							    // The new offset is saved through DownloadStore before the
							    // progress message is posted.
							    DownloadStore.saveDownloadFile(attachmentInfo);
							    service.handler.sendEmptyMessage(100);
							    // A file state of 1 after the write marks completion; newVersion
							    // is updated and the handler gets 1, which ends the chain.
							    if (attachmentInfo.getFileState() == 1){
								PrmDownloadService.newVersion = attachmentInfo;
								service.handler.sendEmptyMessage(1);
								return;
							    }
							    // The short pause comes before the next chunk is scheduled through
							    // restartDownload.
							    Thread.sleep(20L);
							    service.restartDownload();
							} catch (Exception e) {
							    Logger.logExceptionTagged("Download.handleMessage", e.toString());
							    service.onCheckError();
							}
						}else{//处理download数据为null的情况
							Logger.logInfo("Donwload buffer is null");
							// An empty response counts as an error only while downloadActive is
							// set.
							if(PrmDownloadService.downloadActive)
								service.onCheckError();
						}
					}
				}catch(Exception e){
					Logger.logExceptionTagged("Donwload.RunError", e.toString());
				    	service.onCheckError();
				}
			}else{
				// With no active attachment and an empty queue, the run reports overall success
				// directly, not through the handler.
				PrmDownloadService.onDownloadFinished(true, 0);
				return;
			}
		}
	}
}
