package com.caltarex.fc.event;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCache;

/**
 * Allows to be notified of table entry update events.
 */
public class FCEntryUpdateEvent extends FCEntryEvent
{
  /**
   * Bit 0x2; unlike FCEntryChangeEvent, an update carries no old value or timer.
   */
  public final static int TYPE = 0x2;

  public FCEntryUpdateEvent(FastCache source, int tableId, byte[] key, byte[] value, FCTimer timer)
  {
    super(TYPE, source, tableId, key, value, timer);
  }

  public String toString() { return super.toString() + "[type=UPDATE]"; }
}
