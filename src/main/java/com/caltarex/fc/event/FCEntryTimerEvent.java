/*
 * Reports a timer event on a table entry, using type code 0x10 and tagging toString with TIMER.
 */
package com.caltarex.fc.event;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCache;

public class FCEntryTimerEvent extends FCEntryEvent
{
  public final static int TYPE = 0x10;

  public FCEntryTimerEvent(FastCache source, int tableId, byte[] key, byte[] value, FCTimer timer)
  {
    super(TYPE, source, tableId, key, value, timer);
  }

  public String toString() { return super.toString() + "[type=TIMER]"; }
}
