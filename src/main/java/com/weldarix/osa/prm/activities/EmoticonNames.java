/*
 * Converts emoticon text such as :-) in a char sequence into image spans. One shared instance,
 * built by init, holds a map from each emoticon text to its drawable id and a single regex that
 * matches any of them; addSmileySpans runs the regex over the text and looks each match up in the
 * map. The two static arrays are paired by index.
 */
package com.weldarix.osa.prm.activities;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.weldarix.osa.prm.core.log.Logger;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmoticonNames {
	/**
	 * Entry i here must correspond to entry i of smileyResIds; both the map and the regex are
	 * built from this array.
	 */
	public static String[] smileyTexts = { ":-)", ":-o", ":-D", ":-p", ":-O",
		":-?", ":<3", "B-)", ":-3", ":-$", ":-/", ":->", "#-/", ":-!", ":-x",
		":'-0", ":-(", ">:-(", ";-{", "[咖啡]", "[礼物]", "[太阳]", "[彩虹]", "[下雨了]" };
	private static int[] smileyResIds = { EmoticonResources.getEmoticonId(EmoticonResources.smileIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.whistleIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.lolIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.impishIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.wooIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.questionIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.adoreIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.coolIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.kissIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.pudentlyIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.kissedIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.thumbsupIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.dizzyIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.exclamationIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.stopIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.cryIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.sadIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.frownIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.sickIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.coffeeheartIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.presentIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.sunnyIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.rainbowIndex),
			EmoticonResources.getEmoticonId(EmoticonResources.rainIndex)};
	private final HashMap smileyToRes;
	private final Pattern smileyPattern;
	private final Context context;
	/**
	 * Stays null until init runs, so getInstance returns null before that.
	 */
	private static EmoticonNames instance = null;

	private EmoticonNames(Context context) {
		this.context = context;
		smileyToRes = buildSmileyToRes();
		smileyPattern = buildSmileyPattern();
	}

	public static EmoticonNames getInstance() {
		return instance;
	}

	/**
	 * init, should call this function before use EmoticonNames.
	 */
	public static void init(Context context) {
		// Only the first call builds the instance; a later context is ignored.
		if (instance == null) {
			instance = new EmoticonNames(context);
		}
	}

	private static HashMap buildSmileyToRes() {
		// Unequal lengths throw from the constructor, so init fails instead of pairing texts with
		// the wrong images.
		if (smileyResIds.length != smileyTexts.length) {
			Logger
					.logError("SmileyParse.buildSmileyToRes. DEFAULT_SMILEY_RES_IDS.length != mSmileyTexts.length");
			throw new IllegalStateException("Smiley resource ID/text mismatch");
		}

		HashMap smileyToRes = new HashMap(smileyTexts.length);
		for (int i = 0; i < smileyTexts.length; i++) {
			smileyToRes.put(smileyTexts[i], smileyResIds[i]);
		}

		return smileyToRes;
	}

	private static Pattern buildSmileyPattern() {
		StringBuilder patternString = new StringBuilder(
				smileyTexts.length * 3);

		// Build a regex that looks like (:-)|:-(|...), but escaping the smilies
		// properly so they will be interpreted literally by the regex matcher.
		patternString.append('(');
		// Pattern.quote makes characters such as ), ? and $ literal. Since find scans left to
		// right, in >:-( the match starting at > covers all four characters.
		for (String s : smileyTexts) {
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		// Replace the extra '|' with a ')'
		patternString.replace(patternString.length() - 1, patternString.length(),
				")");

		return Pattern.compile(patternString.toString());
	}

	/**
	 * Adds ImageSpans to a CharSequence that replace textual emoticons such as
	 * :-) with a graphical version.
	 * 
	 * @param text
	 *            A CharSequence possibly containing emoticons
	 * @return A CharSequence annotated with ImageSpans covering any recognized
	 *         emoticons.
	 */
	public final CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		Matcher matcher = smileyPattern.matcher(text);
		while (matcher.find()) {
			// Every match is one of the texts, so the lookup finds an id to unbox.
			int resId = (Integer) smileyToRes.get(matcher.group());
			// The span covers exactly the matched characters; the exclusive flags keep text typed
			// at either edge outside it.
			builder.setSpan(new ImageSpan(context, resId), matcher.start(),
					matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// The characters are unchanged; only spans are added.
		return builder;
	}
}
