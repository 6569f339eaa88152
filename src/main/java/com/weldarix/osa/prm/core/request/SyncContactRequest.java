package com.weldarix.osa.prm.core.request;

import com.weldarix.osa.prm.core.model.Command;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;

import java.util.ArrayList;

/**
 * 同步通讯录请求封装.
 */
public final class SyncContactRequest extends BaseRequest {
	private ArrayList contacts;
	private int contactCount = 0;
	
	/**
	 * 构建SyncContact请求.
	 * 
	 * @param req 同步响应封装.
	 */
	public SyncContactRequest(TransactionPacket req) {
		// The contacts and count are not parsed here. They stay null and zero until the setters
		// are called.
		super(req, Command.SyncContact);
	}

	/**
	 * 设置同步下来的通讯录信息.
	 * 
	 * @param c
	 *            要设置的contacts
	 */
	public final void setContacts(ArrayList c) {
		contacts = c;
	}
	
	/**
	 * 设置同步下来的通讯录数量.
	 * 
	 * @param contactCount
	 *            要设置的数量
	 */
	public final void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}

	/**
	 * @return the contacts
	 */
	public final ArrayList getContacts() {
		return contacts;
	}
	
	/**
	 * @return the contact count
	 */
	public final int getContactCount() {
		return contactCount;
	}

	/**
	 * 返回请求执行的错误码.
	 * 
	 * @return 返回错误码.
	 */
	public final int getErrorCode() {
		return errorCode;
	}
}
