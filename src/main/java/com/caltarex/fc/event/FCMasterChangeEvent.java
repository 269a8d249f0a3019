package com.caltarex.fc.event;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FastCache;

public class FCMasterChangeEvent extends FCEvent 
{
  /**
   * Either address may be null; nothing here checks them.
   */
  private FCAddress oldMaster;
  private FCAddress newMaster;
  private String message;

  public FCMasterChangeEvent(FastCache source, FCAddress oldMaster, FCAddress newMaster) 
  {
    super(source);
    this.oldMaster = oldMaster;
    this.newMaster = newMaster;
  }
  
  /**
   * The message stays null when the three-argument constructor is used.
   */
  public FCMasterChangeEvent(FastCache source, FCAddress oldMaster, FCAddress newMaster, String message)
  {
    this(source, oldMaster, newMaster);
    this.message = message;
  }

  /**
   * Returns the address of the old master.
   */
  public FCAddress getOldMaster() { return oldMaster; }
  /**
   * Returns the address of the new master.
   */
  public FCAddress getNewMaster() { return newMaster; }
  /**
   * Returns a message associated to this master-change event.
   */
  public String getMessage() { return message; }
}
