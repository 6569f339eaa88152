/*
 * Lists the stages of an incoming message with codes 0 to 5. nextState moves one stage forward by
 * comparing codes.
 */
package com.weldarix.osa.prm.controller.message;

public enum ReceiveState
{
  UnReceived(0),
  Received(1),
  ReceivedAndSent(2),
  ReadAndSending(3),
  ReadAndSent(4),
  ReceivedFailed(5);
  
  private int code;
  
  private ReceiveState(int code)
  {
    this.code = code;
  }
  
  public final int getCode()
  {
    return this.code;
  }
  
  public final ReceiveState nextState()
  {
    if (this.code == UnReceived.getCode()) {
      return Received;
    }
    if (this.code == Received.getCode()) {
      return ReceivedAndSent;
    }
    if (this.code == ReceivedAndSent.getCode()) {
      return ReadAndSending;
    }
    // ReadAndSending, ReadAndSent and ReceivedFailed all lead to ReadAndSent, so the chain ends
    // there.
    return ReadAndSent;
  }
}
