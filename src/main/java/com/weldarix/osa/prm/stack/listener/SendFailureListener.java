package com.weldarix.osa.prm.stack.listener;

import com.weldarix.osa.prm.kmpp.transaction.Transaction;

/**
 * Called when a transaction's packet could not be sent; isClose asks the receiver to drop the
 * connection too.
 */
public interface SendFailureListener {
    /**
     * With isClose false, only the transaction's send is reported as failed.
     */
    void onSendFailed(Transaction transaction, boolean isClose);
}
