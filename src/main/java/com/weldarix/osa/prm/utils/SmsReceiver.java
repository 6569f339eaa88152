package com.weldarix.osa.prm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED. Between startSearch (the enrollment reached
 * the SMS step) and stopSearch (code sent or timed out) it takes the first standalone run of 4 to 8
 * digits in an incoming SMS as the verification code and hands it to PrmEngine.verifySmsCode.
 */
public final class SmsReceiver extends BroadcastReceiver {
	/**
	 * Volatile because startSearch and stopSearch may run on a different thread than onReceive.
	 */
	private static volatile boolean searching = false;
	/**
	 * The lookarounds stop part of a longer digit run from matching: "123456789" gives no match,
	 * while "code 4821." gives 4821.
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

	public static void startSearch() {
		searching = true;
	}

	public static void stopSearch() {
		searching = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!searching) {
			return;
		}
		Bundle extras = intent.getExtras();
		// An intent with no pdus extra has nothing to read.
		Object[] pdus = (extras == null) ? null : (Object[]) extras.get("pdus");
		if (pdus == null) {
			return;
		}
		StringBuffer body = new StringBuffer();
		// A long SMS arrives in several PDUs. Their bodies are joined first, so a code split
		// across them is still found.
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
			if (message != null && message.getMessageBody() != null) {
				body.append(message.getMessageBody());
			}
		}
		Matcher matcher = CODE_PATTERN.matcher(body);
		// Only the first match is used; any later digit runs are ignored.
		if (matcher.find()) {
			Logger.logInfo("SmsReceiver: verification code received");
			// verifySmsCode stops the search, so a later SMS is not taken as a second code.
			PrmEngine.getInstance().verifySmsCode(matcher.group(1));
		}
	}
}
