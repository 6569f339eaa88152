package com.weldarix.osa.prm.core.model;

import com.weldarix.osa.prm.utils.ExceptionUtils;
import com.weldarix.osa.prm.utils.StringUtils;
import com.weldarix.osa.prm.utils.ToStringStyle;

import java.io.File;

/**
 * Attachment信息
 */
public final class AttachmentInfo {
	// #region Data

	/**
	 * 附件名
	 */
	String					name;
	/**
	 * 附件大小
	 */
	int						size;
	/**
	 * 附件URL地址
	 */
	String					url;
	/**
	 * 缩略图URL地址
	 */
	String					thumbUrl;

	/**
	 * 已下载大小
	 */
	private int				downloaded	= 0;
	/**
	 * 本地路径
	 */
	private String			localPath;

	// #endregion

	// #region ctor
	/**
	 * 构造函数
	 * 
	 * @param name
	 * @param size
	 * @param url
	 * @param thumbUrl
	 */
	public AttachmentInfo(String name, int size, String url, String thumbUrl) {
		this.name = name;
		this.size = size;
		this.url = url;
		this.thumbUrl = thumbUrl;
	}
	// #endregion

	// #region Methods

	/**
	 * @return the name
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * @param sizeInBytes the fileSize to set
	 */
	public final void setSize(int sizeInBytes) {
		this.size = sizeInBytes;
	}

	/**
	 * @param localPath the localPath to set
	 */
	public final void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * @return the fileSize
	 */
	public final int getSize() {
		return this.size;
	}

	/**
	 * @param downloadedBytes the downloaded to set
	 */
	public final void setDownloaded(int downloadedBytes) {
		this.downloaded = downloadedBytes;
	}

	/**
	 * @return the url
	 */
	public final String getUrl() {
		return this.url;
	}

	/**
	 * 判断文件是否存在,且大小正确
	 * 
	 * @param fileSize
	 * @return boolean
	 */
	public final boolean isFileValid(int fileSize) {
		File file = null;
		if (StringUtils.isNotEmpty(this.localPath))
			file = new File(this.localPath);

		// A fileSize of -1 only checks existence; a null or empty local path always gives false.
		return file != null && file.exists() && (fileSize == -1 || file.length() == fileSize);
	}

	/**
	 * @return the thumbUrl
	 */
	public final String getThumbUrl() {
		return this.thumbUrl;
	}

	/**
	 * @return the downloaded
	 */
	public final int getDownloaded() {
		return this.downloaded;
	}

	/**
	 * 获取下载文件状态
	 */
	public final int getFileState() {

		// Returns 1 only when the download is complete, the size is positive and the local file
		// has that exact length; otherwise 0.
		return downloaded == size ? size > 0 ? (isFileValid(size) ? 0x01 : 0x00) : 0x00 : 0x00;
	}

	/**
	 * @return the localPath
	 */
	public final String getLocalPath() {
		return localPath;
	}

	@Override
	public final String toString() {
		return ExceptionUtils.reflectionToString(this, ToStringStyle.SHORT_CLASS_STYLE);
	}

	// #endregion
}
