/*
 * Runs one shared protocol connection. Callers enqueue transaction packets, and flush sends them
 * in order over the socket wrapper. Incoming bytes arrive as Android handler messages, which are
 * either parsed into packets for the message listener or turned into a disconnect. A private lock
 * guards the pending queue for enqueue, drain and removal, but sends happen outside it.
 * getInstance must run before setSocket, as ConnectionFactory does.
 */
package com.weldarix.osa.prm.kmpp;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.stack.listener.DisconnectListener;
import com.weldarix.osa.prm.stack.listener.ErrorListener;
import com.weldarix.osa.prm.stack.listener.MessageListener;
import com.weldarix.osa.prm.stack.listener.SendFailureListener;
import com.weldarix.osa.prm.kmpp.model.TransactionPacket;
import com.weldarix.osa.prm.kmpp.parse.KmppParser;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;
import com.weldarix.osa.prm.socket.ReceivedData;
import com.weldarix.osa.prm.socket.SocketError;
import com.weldarix.osa.prm.socket.SocketWrap;
import com.weldarix.osa.prm.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.LinkedList;

public final class KmppConnection extends Handler implements ErrorListener, MessageListener {
	private SocketWrap 		socket;
	
	private static KmppConnection instance 	= null;
	private LinkedList<TransactionPacket>	pending = null;
	private Object 			lock 			= null;
	private KmppParser 		parser;

	public MessageListener 	messageListener;
	public DisconnectListener errorListener;
	public SendFailureListener sendFailureListener;
	
	private KmppConnection() {
		this.parser = new KmppParser();
		parser.handler = this;
		parser.errorListener = this;
		pending = new LinkedList<TransactionPacket>();
		lock = new Object();
	}
	
	/**
	 * Creates the instance on the first call. Later calls empty the queue and install a fresh
	 * parser wired back to this object, so packets and parser state from an earlier connection are
	 * dropped.
	 */
	public static KmppConnection getInstance() {
		if (instance == null) {
			instance = new KmppConnection();
		} else {
			instance.pending.clear();
			instance.parser = new KmppParser();
			instance.parser.handler = instance;
			instance.parser.errorListener = instance;
		}
		return instance;
	}
	
	public void flush() {
		// The size is taken once, so packets enqueued during this flush wait for the next one;
		// with 3 queued, exactly 3 polls happen.
		int requestCount = pending.size();
		if (requestCount > 0) {
			ArrayList<TransactionPacket> packets = new ArrayList<TransactionPacket>(requestCount);
			synchronized (lock) {
				// The counter only counts iterations; poll takes from the head, so the list keeps
				// enqueue order.
				for (int i=requestCount - 1; i >=0; --i) {
					TransactionPacket packet = pending.poll();
					if (packet != null) {
						packets.add(packet);
					}
				}
			}
			// Only the first packet handed to the failure listener in one flush asks it to close;
			// later ones in the same flush pass false.
			boolean isFirstFailure = true;
			for (int i = 0; i < packets.size(); ++i) {
				TransactionPacket packet = packets.get(i);
				if (packet != null) {
	
					
					try {
	
								
						if (packet.transaction != null)
							packet.transaction.computeExpiry();
								
						// A failed send goes to the failure listener when one is set; otherwise the
						// flush stops, the disconnect listener is told, and any remaining drained
						// packets are not sent or requeued.
						boolean sendSuccess = socket.send(packet.toBytes());
								
						if (!sendSuccess) {
							if (null != sendFailureListener) {
								sendFailureListener.onSendFailed(packet.transaction, isFirstFailure);
								isFirstFailure = false;
							} else {
								if (null != errorListener) 
								{
									Logger.logInfo("KmppConnection.SendMessage send error");
									errorListener
											.onDisconnected("socket send error");
								} else {
									Logger.logInfo("KmppConnection.SendMessage send error DisconnectedHandler is null");
								}
								return;
							}
						}
	
					} catch (Exception e) {
						// Exceptions from building or sending a packet follow the same path as a
						// false return from send.
						Logger.logException("KmppConnection.SendMessage() SendError:"+ ExceptionUtils.getStackTraceString(e.getStackTrace()));
						Logger.logException("KmppConnection.SendMessage() SendError:" + e.getMessage());
						if (null != sendFailureListener) 
							{
								sendFailureListener.onSendFailed(packet.transaction, isFirstFailure);
								isFirstFailure = false;
							} else {
								if (null != errorListener) {
									Logger.logInfo("KmppConnection.SendMessage send error");
									errorListener.onDisconnected("socket send error");
								} else {
									Logger.logInfo("KmppConnection.SendMessage send error DisconnectedHandler is null");
								}
								return;
							}
						}
				}
			}
			
		}
	}
	
	/**
	 * Matches by reference, not equals, and removes only the first queued packet for the
	 * transaction. The break is needed because removing while the iterator continues would throw
	 * ConcurrentModificationException.
	 */
	public void removeRequest(Transaction request) {
		synchronized (lock) {
			for(TransactionPacket packet : pending) {
				if (packet.transaction == request) {
					pending.remove(packet);
					break;
				}
			}
			
		}
	}

	/**
	 * The new socket is stored even when closing the old one fails; that failure is only logged.
	 */
	public void setSocket(SocketWrap socket) {
		if(this.socket != null)
		{
			try
			{
				Logger.logInfo("KmppConnection.setSocket(): to close socket");
				if (this.socket != null) {
					this.socket.close();
				}
			}
			catch (Exception e)
			{
				Logger.logException("KmppConnection.setSocket(): "+ e.getMessage());
			}
		}
			
		this.socket = socket;
	}
	
	@Override
	public void onError(Exception e) {
		Logger.logError("KmppConnectivon.onParseError. e=" + e.getMessage());
	}

	public void enqueue(TransactionPacket packet) {
		synchronized (lock) {
			pending.offer(packet);
		}
	}
	
	public void close() {
		Logger.logInfo("KmppConnection.close(): to close socket");
		if (socket != null) {
			socket.close();
			socket = null;
		}
			
		synchronized (lock) {
			pending.clear();
		}
	}

	@Override
	public void onMessage(TransactionPacket packet) {
		if (this.messageListener != null) {
			this.messageListener.onMessage(packet);
		} else {
			Logger.logInfo("KmppConnection handler is null");
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// What 2 carries received bytes. Any other code, such as 1 from SocketWrap and its receive
		// thread, is taken as a SocketError and reported as a disconnect.
		switch(msg.what) {
		case 2:
			ReceivedData data = (ReceivedData) msg.obj;
			parser.parse(data.getData(),data.getLength());
			break;
		default:
			
				SocketError e = (SocketError) msg.obj;
				if (errorListener != null) {
					errorListener.onDisconnected(e.getMessage());
				}
				
				break;
		}

	}

}
