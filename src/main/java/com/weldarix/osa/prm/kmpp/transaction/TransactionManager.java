package com.weldarix.osa.prm.kmpp.transaction;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.stack.listener.MessageListener;
import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;
import com.weldarix.osa.prm.kmpp.KmppConnection;
import com.weldarix.osa.prm.core.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Class simplifying transaction management.
 **/
public final class TransactionManager implements MessageListener {

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            KMPP connection.
	 * @param handler
	 *            Object to receive events from the manager thread.
	 * @param timeoutMs
	 *            Time in milliseconds after which transactions expire.
	 */
	public TransactionManager(KmppConnection connection, Handler handler, int timeoutMs) {
		this.connection = connection;
		// The manager registers itself as the connection's listener, so every incoming packet goes
		// through onMessage.
		this.connection.messageListener = this;
		this.handler = handler;
		transactions = new HashMap();
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Closes the manager.
	 */
	public final void close() {
		synchronized (transactions) {
			transactions.clear();
		}
		handler = null;
	}

	/**
	 * Adds a transaction to the internal list.
	 * 
	 * @param trans
	 *            Transaction.
	 */
	public final void addTransaction(Transaction trans) {
		try {
			// The timeout is set before the transaction goes into the map, so expireTransactions
			// never finds it without a usable timeout.
			trans.initTimeout(timeoutMs);
			synchronized (transactions) {
				transactions.put(trans.getTid(), trans);
			}
		} catch (Exception exc) {
			// Any failure here, including one from initTimeout, is reported as a duplicate key.
			throw new IllegalArgumentException("Transaction key duplicated." + exc.getMessage());
		}
	}

	/**
	 * Removes a transaction from the internal list if exists.
	 * 
	 * @param trans
	 *            Transaction.
	 */
	public final void removeTransaction(Transaction trans) {
		if (trans.getTid() != null) { // might be a request sent on non-reliable
										// transport
			synchronized (transactions) {
				transactions.remove(trans.getTid());
			}
		}
	}

	/**
	 * Handles a packet received from the connection. Requests create a new incoming
	 * transaction, responses complete the matching pending transaction. The
	 * transaction is then passed to the handler.
	 * 
	 * @param message
	 *            Received packet.
	 */
	@Override
	public final void onMessage(TransactionPacket message) {
		Transaction t = null;
		// With no handler, because close() has run or none was given, incoming packets are dropped
		// and no transaction is matched or removed. The handler is read once, as close() may clear
		// it meanwhile.
		Handler target = handler;
		if (target != null) {
			Message userMsg = new Message();

			int what;
			if (message.isRequest()) {
				what = 1;
				// Incoming requests are not stored; they go straight to the handler as what = 1.
				t = new Transaction(this, (RequestPacket) message, null, Direction.Incoming);
			} else {
				what = 2;
				ResponsePacket res = (ResponsePacket) message;
				Integer tid = res.getTid();

				if (tid == null) {
					Logger.logInfo("KmppTransactionMana.onMessageReceived: msg tid is null");
					return;
				}

				synchronized (transactions) {
					// remove() rather than get() makes each response complete its transaction only
					// once; a later duplicate finds nothing and is logged.
					t = (Transaction) transactions.remove(tid);

				}

				if (t == null) {
					Logger.logError("KmppTransactionMana.onMessageReceived: transaction == null");
					return;
				}
				t.setResponse(res);
			}

			userMsg.what = what;
			userMsg.obj = t;
			target.sendMessage(userMsg);
			Logger.logInfo("KmppTransactionManager.onMessageReceived() mUserEventHandler.sendMessage");

		} else {
			Logger.logInfo("KmppTransactionManager.onMessageReceived().onMessageReceived mUserEventHandler is null");
		}
	}

	/**
	 * Removes the expired transactions and passes them to the handler.
	 */

	public final void expireTransactions() {
		try {

			// This check runs without the lock, so it may be stale; the check inside the lock is
			// the one that decides.
			if (!transactions.isEmpty()) {
				// get expired
				Date now = new Date();

				ArrayList expired = new ArrayList();
				synchronized (transactions) {
					if (transactions.isEmpty()) {
						return;
					}

					Iterator iter = transactions.keySet().iterator();
					while (iter.hasNext()) {
						Transaction t = (Transaction) transactions.get(iter.next());
						// Transactions that are not sent yet or not expired are skipped; HashMap
						// has no order, so the whole map is scanned.
						if (t.getExpiry() == null || t.getExpiry().after(now)) {
							continue;
						}
						expired.add(t);
						iter.remove();
					}
				}

				Handler target = handler;
				if (target != null && expired.size() > 0) {
					Message userMsg = new Message();
					for (Transaction t : (ArrayList<Transaction>) expired) {
						// Expired transactions are also taken off the connection before the
						// handler is told, as what = 3, with the list.
						connection.removeRequest(t);
					}
					userMsg.what = 3;
					userMsg.obj = expired;
					target.sendMessage(userMsg);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Gets the list of transactions.
	 * 
	 * @return Transaction list.
	 */
	public final ArrayList getTransactions() {
		synchronized (transactions) {
			// The snapshot is taken under the lock so callers can iterate without the lock held.
			ArrayList retVal = new ArrayList(transactions.size());
			Iterator iter = transactions.keySet().iterator();
			while (iter.hasNext()) {
				Integer tid = (Integer) iter.next();
				Transaction t = (Transaction) transactions.get(tid);
				retVal.add(t);
			}
			return retVal;
		}
	}

	public final KmppConnection getConnection() {
		return connection;
	}

	private KmppConnection connection;
	private HashMap transactions;
	private Handler handler;
	private int timeoutMs;
}
