package com.weldarix.osa.prm.utils;

/**
 * One token from PinyinUtils: the pinyin of one Chinese character, or any other character as it
 * is. Joining the tokens of a name gives its sort key.
 */
public final class PhoneNumber {
	/**
	 * Never null in tokens from getTokens: either one character's reading or the character itself.
	 */
	public String pinyin;
}
