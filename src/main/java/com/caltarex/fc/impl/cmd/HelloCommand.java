package com.caltarex.fc.impl.cmd;

import com.caltarex.fc.FCCommand;

/**
 * Opens a session on a new connection: sends the client name and id, and receives the id that the
 * server gives.
 */
public class HelloCommand extends FCCommand {
  public final static int TYPE_HELLO = 268435456;

  private String clientName;
  private int clientId;

  public HelloCommand(String clientName, int clientId) {
    super(TYPE_HELLO);
    this.clientName = clientName;
    this.clientId = clientId;
  }

  public String getClientName() {
    return clientName;
  }

  public int getClientId() {
    return clientId;
  }

  public void setClientId(int clientId) {
    this.clientId = clientId;
  }
}
