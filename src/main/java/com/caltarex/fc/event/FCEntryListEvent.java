package com.caltarex.fc.event;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCache;

/**
 * Allows to receive Fast Cache table entries as result of a list-entries request
 * invocation.
 */
public class FCEntryListEvent extends FCEntryEvent
{
  /**
   * FCEntryListDoneEvent carries this same type, so listeners must tell it apart by class, not
   * getType.
   */
  public final static int TYPE = 0x80;

  public FCEntryListEvent(FastCache source, int tableId, byte[] key, byte[] value, FCTimer timer)
  {
    super(TYPE, source, tableId, key, value, timer);
  }

  public String toString() { return super.toString() + "[type=LIST]"; }
  
  
}
