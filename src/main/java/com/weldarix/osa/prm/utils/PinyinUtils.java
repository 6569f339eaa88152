package com.weldarix.osa.prm.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits a name into PhoneNumber tokens for the contact sort key: each Chinese character becomes
 * its first pinyin reading in lower case without tone ("张三" gives "zhang", "san"), and every other
 * character is kept as it is.
 */
public final class PinyinUtils {
	private static PinyinUtils instance;
	private HanyuPinyinOutputFormat format;

	private PinyinUtils() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so a reading such as lü comes out as "lv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Only the format is shared; it is built once and getTokens only reads it.
	 */
	public static synchronized PinyinUtils getInstance() {
		if (instance == null) {
			instance = new PinyinUtils();
		}
		return instance;
	}

	/**
	 * Returns an empty list for a null or empty name.
	 */
	public static ArrayList getTokens(String name) {
		ArrayList tokens = new ArrayList();
		if (StringUtils.isEmpty(name)) {
			return tokens;
		}
		HanyuPinyinOutputFormat outputFormat = getInstance().format;
		for (int i = 0; i < name.length(); i++) {
			// Walks by char, so a character outside the BMP is two chars and gives two tokens,
			// each kept as it is.
			char c = name.charAt(i);
			String[] readings = null;
			try {
				// Returns null for a character with no pinyin, such as a letter or digit, which is
				// then kept as it is.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, outputFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				readings = null;
			}
			PhoneNumber token = new PhoneNumber();
			// For a character with several readings, only the first is kept.
			token.pinyin = (readings != null && readings.length > 0) ? readings[0] : String.valueOf(c);
			tokens.add(token);
		}
		return tokens;
	}

	public static ArrayList toPinyin(String name) {
		return getTokens(name);
	}
}
