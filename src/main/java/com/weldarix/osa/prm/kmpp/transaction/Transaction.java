package com.weldarix.osa.prm.kmpp.transaction;

import com.weldarix.osa.prm.kmpp.model.RequestPacket;
import com.weldarix.osa.prm.kmpp.model.ResponsePacket;
import com.weldarix.osa.prm.kmpp.KmppConnection;

import java.util.Calendar;
import java.util.Date;

/** Class representing a request/response transaction. **/
public final class Transaction {

	/**
	 * Constructor.
	 * 
	 * @param manager
	 *            Transaction manager.
	 * @param request
	 *            Packet representing the request.
	 * @param userContext
	 *            User context associated with the transaction.
	 * @param direction
	 *            Direction of the request/transaction.
	 */
	public Transaction(TransactionManager manager, RequestPacket request, Object userContext, Direction direction) {

		this.manager = manager;
		this.request = request;
		this.context = userContext;
		this.direction = direction;
	}

	/**
	 * Sets request timeout.
	 * 
	 * @param value
	 *            Timeout in seconds.
	 */
	public final void setTimeoutSec(int value) {
		timeoutSec = value;
	}

	/**
	 * Gets the request packet.
	 * 
	 * @return Request.
	 */
	public final RequestPacket getRequest() {
		return request;
	}

	/**
	 * Gets the user context, if assigned.
	 * 
	 * @return User context.
	 */
	public final Object getContext() {
		return context;
	}

	/**
	 * Gets transaction ID, if applicable. Relevant for correlating responses in
	 * request/response transactions.
	 * 
	 * @return Transaction ID.
	 */
	public final Integer getTid() {
		return tid;
	}

	/**
	 * Sets the response.
	 * 
	 * @param response
	 *            Response.
	 */
	public final void setResponse(ResponsePacket response) {
		this.response = response;
	}

	/**
	 * Gets the response, if specified.
	 * 
	 * @return Response.
	 */
	public final ResponsePacket getResponse() {
		return this.response;
	}

	/**
	 * Gets the time at which the transaction expires. Relevant only for
	 * request/response transactions.
	 * 
	 * @return Transaction expiry date.
	 */
	public final Date getExpiry() {
		return expiry;
	}

	/**
	 * Computes and sets transaction expiry, according to currently set
	 * timeout.
	 */
	public final void computeExpiry() {
		Calendar cal = Calendar.getInstance();
		// The expiry counts from the time of this call, not from creation; with timeoutSec 0 the
		// expiry is now.
		cal.add(Calendar.SECOND, timeoutSec);
		expiry = cal.getTime();
	}

	/**
	 * Initializes timeout for request, if not set yet.
	 * 
	 * @param timeoutMs
	 *            Timeout in milliseconds.
	 */
	public final void initTimeout(int timeoutMs) {
		if (this.timeoutSec == 0) {
			// The value comes in milliseconds and is stored as whole seconds, so 1500 becomes 1.
			// An earlier setTimeoutSec call takes priority.
			this.timeoutSec = timeoutMs / 1000;
		}
	}

	/**
	 * Sends the underlying request.
	 */
	public final void send() {
		// Only requests that need a transaction get a tid and are registered; the others are sent
		// without being tracked.
		if (request.needsResponse()) {
			tid = request.getTid();

			if (tid == null) {
				throw new IllegalArgumentException("Tid is null.");
			}

			// The transaction is registered before enqueue, so a response that comes back fast can
			// still find it.
			manager.addTransaction(this);
		}

		try {
			KmppConnection connection = manager.getConnection();
			if (connection == null) {
				throw new IllegalStateException("Stack has stop.");
			}
			request.transaction = this;
			connection.enqueue(request);
		} catch (Exception exc) {
			// If enqueue fails, the entry is removed so it does not wait in the map until it
			// expires.
			if (request.needsResponse()) {
				manager.removeTransaction(this);
			}
			throw exc;
		}
	}

	/**
	 * Sends a default success response.
	 */
	public final void sendDefaultResponse() throws IllegalAccessException {
		respond(new ResponsePacket(request));
	}

	/**
	 * Sends a response.
	 * 
	 * @param response
	 *            Response to the request.
	 */
	public final void respond(ResponsePacket response) {
		if (response == null) {
			throw new IllegalArgumentException("Response is null.");
		}

		if (direction == Direction.Outgoing) {
			throw new IllegalArgumentException("Transaction is outgoing.");
		}

		// A second response on the same transaction is refused; the check only covers responses
		// sent through respond.
		if (this.response != null) {
			throw new IllegalArgumentException("Response has been sent.");
		}

		KmppConnection connection = manager.getConnection();
		if (connection == null) {
			throw new IllegalStateException("Stack has stop.");
		}

		response.transaction = this;
		connection.enqueue(response);

		// The response is recorded only after enqueue succeeds, so a failed send can be tried
		// again.
		this.response = response;
	}

	/** User context. */
	private Object context;
	/** Response packet. */
	private ResponsePacket response;
	/** Parent transaction manager. */
	private TransactionManager manager;
	/** Transaction ID (if supported). */
	private Integer tid;
	/** Expiry date. */
	private Date expiry;
	/** Timeout in seconds. */
	private int timeoutSec = 0;
	/** Request packet. */
	private RequestPacket request;
	/** Indicates if the packet is from or to the client. */
	private Direction direction;
}
