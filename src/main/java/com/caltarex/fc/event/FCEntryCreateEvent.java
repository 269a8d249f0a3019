package com.caltarex.fc.event;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCache;

/**
 * Allows to be notified of table entry creation events.
 */
public class FCEntryCreateEvent extends FCEntryEvent
{
  /**
   * Each entry event type has its own bit, so types can be OR-ed into a mask.
   */
  public final static int TYPE = 0x1;

  public FCEntryCreateEvent(FastCache source, int tableId, byte[] key, byte[] value, FCTimer timer)
  {
    super(TYPE, source, tableId, key, value, timer);
  }

  public String toString() { return super.toString() + "[type=CREATE]"; }
}
