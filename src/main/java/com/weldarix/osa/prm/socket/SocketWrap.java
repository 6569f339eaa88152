/*
 * Wraps one TCP socket. connect opens it and starts a receive thread that posts incoming data to
 * the handler given at construction; send writes byte arrays to the output stream; close tears
 * everything down. I/O errors from connect, send and the receive thread are all posted as a code 1
 * SocketError to that same handler, so its owner sees them through its message handling.
 */
package com.weldarix.osa.prm.socket;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.FlowMonitor;
import com.weldarix.osa.prm.utils.Utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SocketWrap {
	private Socket socket;
	/**
	 * Static, so close calls on every instance serialize against each other.
	 */
	private static Object lock = new Object();
	private SocketReceiveThread receiver;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private Handler handler;
	private InetAddress localAddress;
	private int localPort;
	/**
	 * Each byte becomes two hex digits, padded with a leading zero and uppercased. For example,
	 * byte 10 gives "a", then "0a", then "0A", and byte -1 masked with 0xFF gives "FF".
	 */
	private static String toHex(byte[] toConvert) {  
		 StringBuffer buf = new StringBuffer(toConvert.length);  
		 for (int i = 0; i < toConvert.length; i++) {  
			 String hex = Integer.toHexString(toConvert[i] & 0xFF);  
			 if (hex.length() == 1) {  
				 buf.append("0");  
				 buf.append(hex);  
			 }else {
				 buf.append(hex);  
			 }
		 }  
		 return buf.toString().toUpperCase();  
	  } 

	public SocketWrap(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * socket接收异常通知
	 * 
	 */
	public void onReceiveError() {
		Logger.logError("SocketWrap.socketReceivedErrorNotify(): will to close socket");
		close();
	}
	
	/**
	 * 发送socket异常消息
	 * 
	 */
	public void notifyError(String message) {
		Logger.logInfo("SocketWrap.sendSocketErrorMsg: socket Error");

		SocketError e = new SocketError(message);
		// Code 1 is what KmppConnection.handleMessage treats as a disconnect. The message runs on
		// the handler's thread, not the caller's.
		Message msg = handler.obtainMessage(1, e);
		handler.sendMessage(msg);
	}
	
	/**
	 * Stops any earlier receive thread and closes any earlier socket, then connects with a 5000 ms
	 * timeout. On failure it both posts an error to the handler and returns false. A caller such
	 * as ConnectionFactory then closes the wrapper, while the disconnect listener is still
	 * notified later.
	 */
	public boolean connect(String destIP, int port) {
		boolean connectSuccess = true;
		if (receiver != null)
			receiver.stopReceiving();
	
		try
		{
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}catch(IOException e) {
			Logger.logException("SocketWrap.connect:" + e.getMessage());
		}
		
		try {
			this.socket = new Socket();
			socket.setKeepAlive(true);         
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(destIP, port), 5000);

			Logger.logInfo("socket.connect host:" + destIP + " port:"
					+ port + " isconnect:" + socket.isConnected());

			this.localAddress = socket.getLocalAddress();
			this.localPort = socket.getLocalPort();
			socket.setReceiveBufferSize(65536);
			socket.setSendBufferSize(65536);

			output = new DataOutputStream(socket.getOutputStream());
			input = new DataInputStream(socket.getInputStream());
			receiver = new SocketReceiveThread(input, handler, this);
			
			receiver.start();
			receiver.setName("SocketReceiveThread");
			
			Logger.logNet("SocketWrap.connect: 连接socket!，每次连接都会打出日志，作为日志信息！", "");
					
					

		} catch (UnknownHostException e) {
			Logger.logException("SocketWrap.connect.UnknownHostException:" + e.getMessage());
			this.notifyError(e.getMessage());
			connectSuccess = false;

		} catch (IOException e) {
			Logger.logException("SocketWrap.connect(), IOException=="+ e.getMessage());
			this.notifyError(e.getMessage());
			connectSuccess = false;
		}
		return connectSuccess;
	}
	
	public boolean send(byte[] data) {
		try {
			if (Utility.debugMode) {
				Logger.logNet("SocketWrap.SendMsg(): buffer length is:"
								+ data.length +"; SocketWrap.SendMsg(): buffer is: "
								+ toHex(data),"");
			} else {
				Logger.logInfo("SocketWrap.SendMsg, sendData.length=="+ data.length);
			}

			// The whole array is written and flushed at once, and bytes are counted for flow only
			// after a successful flush.
			output.write(data, 0, data.length);
			output.flush();
			
			FlowMonitor.getInstance().record(data.length, PrmEngine.getInstance().isNetworkAvailable());
			return true;
		} catch (IOException e) {
			Logger.logException("SocketWrap.SendMsg.IOException:" + e.getMessage());
			// A failed write is reported to the handler as well as returned as false to the
			// caller.
			this.notifyError(e.getMessage());
			return false;
		}
	}
	
	public void close() {
		synchronized (this.lock) {
			try {
				// The thread is flagged to stop before the output is closed, which closes the
				// socket, so its read fails while it is no longer running and no error is posted.
				if (receiver != null)
					receiver.stopReceiving();

				if (this.output != null) {
					try {
						this.output.close();
					} catch (Exception e) {
						Logger.logError("SocketWrap.clean._out.close() exception, ex="+ e.getMessage());
					}
				}

				if (input != null) {
					try {
						this.input.close();
					} catch (Exception e) {
						Logger.logError("SocketWrap.clean. _in.close exception, ex="+ e.getMessage());
					}
				}

				if (socket != null) {

					if (socket.isConnected())
						Logger.logInfo("SocketWrap.clean(); to close socket, _socket is connected = true");

					socket.close();
				}

			} catch (IOException e) {
				Logger.logException("SocketWrap.clean(): IOException,ex="+ e.getMessage());
			} catch (Exception e) {
				Logger.logException("SocketWrap.clean(): Exception ex="+ e.getMessage());
			}finally {
				// These fields are cleared even when closing throws, so a second close finds
				// nothing to do.
				this.output = null;
				this.input = null;
				this.socket = null;
				this.receiver = null;
			}
		}

	}
	
}
