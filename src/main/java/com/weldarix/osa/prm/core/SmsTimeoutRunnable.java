/*
 * Runs when the 60-second SMS wait armed by startSmsTimeout runs out. It acts only while the
 * engine status is 1: it stops the SMS search and posts, with code 5, an EnrollRequest that
 * carries the account session as extra, the session's tag as result and error code 10. Any other
 * status does nothing. An exception while the report is being built is logged, and no report is
 * sent.
 */
package com.weldarix.osa.prm.core;

import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.core.request.EnrollRequest;
import com.weldarix.osa.prm.utils.SmsReceiver;

final class SmsTimeoutRunnable implements Runnable {

    private CoreDispatchManager dispatcher;

    SmsTimeoutRunnable(CoreDispatchManager dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {

        if (PrmEngine.getInstance().getStatus() == 1) {
            SmsReceiver.stopSearch();

            Logger.logInfo("begin send received sms timeout");
            try {
                EnrollRequest request = new EnrollRequest(null);
                request.setResult(dispatcher.accountManager.getSession().getTag());
                request.setExtra(dispatcher.accountManager.getSession());
                request.setErrorCode(10);
                Message mess = new Message();
                mess.what = 5;
                mess.obj = request;
                dispatcher.handler.sendMessage(mess);
            } catch (Exception e) {
				Logger.logExceptionTagged("send received sms timeout error", e.toString());
			}
        }
    }
}
