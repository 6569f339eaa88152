package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

/**
 * 获取头像请求封装.
 */
public final class PortraitRequest extends BaseRequest {

	/**
	 * Only the error code is taken from the packet. The portrait id and data stay at zero and null
	 * until they are set.
	 */
	public PortraitRequest(TransactionPacket req) {
		super(req, Command.GetPortrait);
	}

	/**
	 * @param image the portrait data to set
	 */
	public final void setPortraitData(byte[] image) {
		portraitData = image;
	}

	/**
	 * @param portraitId the portraitId to set
	 */
	public final void setPortraitId(int portraitId) {
		this.portraitId = portraitId;
	}

	/**
	 * @return the portraitId
	 */
	public final int getPortraitId() {
		return portraitId;
	}
	/**
	 * @return the portrait data
	 */
	public final byte[] getPortraitData() {
		return portraitData;
	}

	/**
	 * @return 返回错误码.
	 */
	public final int getErrorCode() {
		return errorCode;
	}
	
	private int portraitId;
	private byte[] portraitData;
}
