/*
 * Reports that a table entry was removed, using type code 0x8 and tagging toString with REMOVE.
 */
package com.caltarex.fc.event;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCache;

public class FCEntryRemoveEvent extends FCEntryEvent
{
  public final static int TYPE = 0x8;

  public FCEntryRemoveEvent(FastCache source, int tableId, byte[] key, byte[] value, FCTimer timer)
  {
    super(TYPE, source, tableId, key, value, timer);
  }

  public String toString() { return super.toString() + "[type=REMOVE]"; }
}
