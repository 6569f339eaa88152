package com.weldarix.osa.prm.controller.contact;

import java.util.ArrayList;

public final class Contact extends ContactBase {

	private ArrayList phones;

	private ArrayList emails;

	private int photoId;

	public final void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	/**
	 * Type codes 1 to 4 get labels; any other code falls back to the "other" label.
	 */
	public final void addPhone(String num, int type) {
		if (phones == null) {
			phones = new ArrayList(5);
		}

		if (type == 1) {
			phones.add(new StringPair(num, "住宅"));
		} else if (type == 2) {
			phones.add(new StringPair(num, "手机"));
		} else if (type == 3) {
			phones.add(new StringPair(num, "单位"));
		} else if (type == 4) {
			phones.add(new StringPair(num, "传真"));
		} else {
			phones.add(new StringPair(num, "其他"));
		}
	}

	/**
	 * Only codes 1 and 2 get labels; every other code is labelled "other".
	 */
	public final void addEmail(String num, int type) {
		if (emails == null) {
			emails = new ArrayList(5);
		}

		if (type == 1) {
			emails.add(new ValuePair(num, "住宅  电子邮件"));
		} else if (type == 2) {
			emails.add(new ValuePair(num, "单位  电子邮件"));
		} else {
			emails.add(new ValuePair(num, "其他  电子邮件"));
		}
	}

	public final ArrayList getPhones() {
		return phones;
	}

	public final ArrayList getEmails() {
		return emails;
	}
}
