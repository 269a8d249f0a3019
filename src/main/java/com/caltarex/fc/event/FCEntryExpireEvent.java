package com.caltarex.fc.event;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCache;

/**
 * A FCEntryExpireEvent is a special kind of FCEntryEvent, that is sent when a table
 * entry expires (its timer fires). Its type is either TYPE_DESTROY or
 * TYPE_NO_DESTROY.
 */
public class FCEntryExpireEvent extends FCEntryEvent
{
  public final static int TYPE_DESTROY = 0x20;
  public final static int TYPE_NO_DESTROY = 0x40;
  public final static int TYPE_ALL = TYPE_DESTROY | TYPE_NO_DESTROY;

  /**
   * The type should be TYPE_DESTROY or TYPE_NO_DESTROY; nothing here checks it.
   */
  public FCEntryExpireEvent(int type, FastCache source, int tableId, byte[] key, byte[] value, FCTimer timer)
  {
    super(type, source, tableId, key, value, timer);
  }

  public String toString()
  {
    // Any type other than TYPE_DESTROY, including TYPE_ALL, prints as EXPIRE-NO-DESTROY.
    if (getType() == TYPE_DESTROY)
      return super.toString() + "[type=EXPIRE-DESTROY]";
    else return super.toString() + "[type=EXPIRE-NO-DESTROY]";
  }
}
