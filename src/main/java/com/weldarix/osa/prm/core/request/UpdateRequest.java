package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;

/**
 * Update 请求.
 */
public final class UpdateRequest extends BaseRequest {

	/**
	 * There is no packet, so the version is the current sequence value and the error code stays
	 * zero.
	 */
	public UpdateRequest() {
		// 对 Update 请求来说，是没有 Request TLV Element 也没有 Response TLV Element 的
		super(null, Command.Update);
	}
}
