/*
 * Reads the socket's input stream on its own thread and posts each read to the handler: code 2
 * with a ReceivedData for bytes, or code 1 with a SocketError when a read yields no bytes. The
 * loop ends when stopReceiving clears the flag or an IOException occurs. An empty read also ends
 * it, because SocketWrap's close stops this thread. The input stream is closed on exit.
 */
package com.weldarix.osa.prm.socket;

import android.os.Handler;
import android.os.Message;

import com.weldarix.osa.prm.core.PrmEngine;
import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.FlowMonitor;
import com.weldarix.osa.prm.utils.Utility;

import java.io.DataInputStream;
import java.io.IOException;

public final class SocketReceiveThread extends Thread {
	private int bufferSize = 4096;

	private DataInputStream input;

	private byte buffer[];
	
	private boolean running;
	private Handler handler;// 定义的一个消息传递对象。
	private SocketWrap socketWrap;
	public SocketReceiveThread(DataInputStream input, Handler handler, SocketWrap socket) {
		this.handler = handler;  
		this.input = input;
		this.running = true;
		this.socketWrap = socket;
	}
	
	public void stopReceiving() {
		running =false;
	}

	@Override
	public void run() {
		int length;
		
		while (running) {	

			// A new array is needed on every pass, because the previous one is still referenced by
			// the ReceivedData posted earlier and parsed later on the handler's thread.
			buffer = new byte[bufferSize];
			try {
				length = input.read(buffer);
				Message msg;
				boolean errorMessage = false;
				// At end of stream read returns -1, which lands in the error branch. The copy in
				// buf is used only for logging.
				if (length > 0) {
					
					byte[] buf = new byte[length];
					for(int i=0; i<length; i++) {
						buf[i] = buffer[i];
					}
					if (Utility.debugMode) {
						Logger.logNet("SocketReceivedThread.run(): _buffer length is", String.valueOf(length));
						Logger.logNet("SocketReceivedThread.run(): _buffer is: ", ByteUtils.toHexString(buf));
					} else {
						Logger.logInfoTagged("SocketReceivedThread.run(): _buffer length is", String.valueOf(length));
					}
					
					try {
						// Failures in flow accounting are caught so they never end the receive
						// loop.
						FlowMonitor.getInstance().record(length, PrmEngine.getInstance().isNetworkAvailable());
						
					} catch(Exception e) {
						Logger.logInfo("increateFlow error:"+e.getMessage());
					}

					ReceivedData msgObj = new ReceivedData(buffer, length);
				
					msg = handler.obtainMessage(2, msgObj);
				} else {
					Logger.logError("SocketReceiveThread.run: socket received error!, the _inputStream.read().lenght <1");
					SocketError e =  new SocketError("socket received error!");
					
					if (handler != null) {
						msg = handler.obtainMessage(1, e);
					} else {
						msg = null;
					}
					errorMessage =true;
				}
			
	
				// Posting comes before onReceiveError below, whose close clears running, so the
				// error message still goes out.
				if (running) {
					handler.sendMessage(msg);
					
					if(Utility.debugMode) {
						Logger.logInfo("SocketReceiveThread.run send message notify to kmpp");
					}
					
				} else {
					Logger.logInfo("SocketReceiveThread _isReceivedMsg:" + running );
				}
				
				if (errorMessage) {
					socketWrap.onReceiveError();
				}

				
			} catch (IOException e) {
				
				Logger.logException("SocketReceiveThread.run:"+e.getMessage());
				// Only reported while still running, so the exception caused by a deliberate close
				// stays silent; either way the loop ends.
				if (running)
					socketWrap.notifyError(e.getMessage());
				running =false;
			}
		}
		
		if (input != null) {
			try {
				input.close();
			}catch (IOException e) {
				Logger.logException("SocketReceiveThread.DisposeThread:"
						+ e.getMessage());
			}finally {
				input = null;
			}			
		}	
	}

}
