package com.caltarex.fc.event;

import com.caltarex.fc.FastCache;

public class FCDisconnectEvent extends FCEvent 
{
  private boolean reconnecting;
  /**
   * Defaults to true, so the two-argument constructor describes the master server.
   */
  private boolean master = true;
  private String message;

  public FCDisconnectEvent(FastCache source, boolean reconnecting) 
  {
    super(source);
    this.reconnecting = reconnecting;
  }
  
  public FCDisconnectEvent(FastCache source, boolean reconnecting, boolean master)
  {
    this(source, reconnecting);
    this.master = master;
  }
  
  /**
   * Constructors chain, each adding one field to the shorter form; message stays null unless this
   * form is used.
   */
  public FCDisconnectEvent(FastCache source, boolean reconnecting, boolean master, String message)
  {
    this(source, reconnecting, master);
    this.message = message;
  }

  /**
   * Indicates whether the client is reconnecting (true) or not (false).
   */
  public boolean isReconnecting() { return reconnecting; }
  /**
   * Indicates whether this event concerns the master server (true)
   * or the slave server (false).
   */
  public boolean isMaster() { return master; }
  /**
   * Returns a message associated to this disconnection event.
   */
  public String getMessage() { return message; }
}
