package com.caltarex.fc.event;

import com.caltarex.fc.FastCache;

public class FCConnectEvent extends FCEvent
{
  /**
   * Defaults to true, so the one-argument constructor reports a master connection.
   */
  private boolean master = true;
  private String message;

  public FCConnectEvent(FastCache source) 
  {
    super(source);
  }
  
  public FCConnectEvent(FastCache source, boolean master)
  {
    super(source);
    this.master = master;
  }
  
  /**
   * Chains to the two-argument form; message stays null unless given here.
   */
  public FCConnectEvent(FastCache source, boolean master, String message)
  {
    this(source, master);
    this.message = message;
  }

  /**
   * Indicates whether this event indicates a connection to the master server (true)
   * or to the slave server (false).
   */
  public boolean isMaster() { return master; }
  /**
   * Returns a message associated to this connection event.
   */
  public String getMessage() { return message; }
}
