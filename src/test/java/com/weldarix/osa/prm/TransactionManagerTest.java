package com.weldarix.osa.prm;

import static org.junit.Assert.assertEquals;

import com.weldarix.osa.prm.kmpp.KmppConnection;
import com.weldarix.osa.prm.kmpp.model.Attribute;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.transaction.Direction;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;
import com.weldarix.osa.prm.kmpp.transaction.TransactionManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pending KMPP transactions and their timeouts. */
@RunWith(RobolectricTestRunner.class)
public class TransactionManagerTest {

    @Test
    public void anExpiredTransactionBehindALiveOneExpires() throws Exception {
        TransactionManager manager = new TransactionManager(KmppConnection.getInstance(), null, 30000);
        // Added first, with 30 s left to run.
        Transaction live = sent(manager, 3, 30);
        // Added behind it with a timeout of -1 s, so its expiry already lies in the past.
        sent(manager, 5, -1);
        // Expiry must not stop at the live transaction ahead of it in the list.
        manager.expireTransactions();
        assertEquals(Arrays.asList(live), manager.getTransactions());
    }

    private static Transaction sent(TransactionManager manager, int tid, int timeoutSec) throws Exception {
        RequestPacket request = new RequestPacket((byte) 0);
        Attribute tidAttr = new Attribute();
        // The tid tells the two transactions apart.
        tidAttr.setIntValue((byte) 4, tid);
        request.setAttribute(tidAttr);
        Transaction t = new Transaction(manager, request, null, Direction.Outgoing);
        t.setTimeoutSec(timeoutSec);
        t.send();
        // Computed after setTimeoutSec, so the timeout just set is the one used.
        t.computeExpiry();
        return t;
    }
}
