/*
 * Mutable holder for one account's identity and profile values, filled through setters and read by
 * AccountCacheManager.toContentValues when the PRMAccount row is written.
 */
package com.weldarix.osa.prm.controller.account;

public final class AccountInfo {

	private String imsi;
	private byte[] privateKey;
	private String telNum;
	private byte[] uuid;
	private byte[] epid;
	private int contactVersion;
	private String accountName;
	/**
	 * Fixed at 3 with no setter, and not one of the columns written by toContentValues.
	 */
	private int schemaVersion = 3;
	private int userServer;
	private byte[] userOrTrait;
	private int postType;
	/**
	 * Null until setTime is called, while the table's time column is not null.
	 */
	private String time;

	public String getTime() {
		return time;
	}

	public void setPostType(int postType) {
		this.postType = postType;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Sets six fields in one call and keeps the given arrays by reference, so later changes to
	 * them show through this object.
	 */
	public void setIdentity(String imsi, byte[] privateKey, String telNum,
			byte[] uuid, byte[] epid, int contactVersion) {
		this.imsi = imsi;
		this.privateKey = privateKey;
		this.telNum = telNum;
		this.uuid = uuid;
		this.epid = epid;
		this.contactVersion = contactVersion;
	}

	public void setUserOrTrait(byte[] userOrTrait) {
		this.userOrTrait = userOrTrait;
	}

	public int getPostType() {
		return postType;
	}

	public void setUserServer(int userServer) {
		this.userServer = userServer;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setEpid(byte[] epid) {
		this.epid = epid;
	}

	public byte[] getUserOrTrait() {
		return userOrTrait;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setUuid(byte[] uuid) {
		this.uuid = uuid;
	}

	public void setContactVersion(int contactVersion) {
		this.contactVersion = contactVersion;
	}

	public int getUserServer() {
		return userServer;
	}

	public void setTelNum(String telNum) {
		this.telNum = telNum;
	}

	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	public String getImsi() {
		return imsi;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getPrivateKey() {
		return privateKey;
	}

	public String getTelNum() {
		return telNum;
	}

	public byte[] getUuid() {
		return uuid;
	}

	public byte[] getEpid() {
		return epid;
	}

	public int getContactVersion() {
		return contactVersion;
	}

	public int getSchemaVersion() {
		return schemaVersion;
	}

}
