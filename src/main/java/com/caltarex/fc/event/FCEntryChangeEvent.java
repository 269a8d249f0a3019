package com.caltarex.fc.event;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCache;

/**
 * Allows to be notified of table entry change events, carrying the old value
 * and timer along with the new ones.
 */
public class FCEntryChangeEvent extends FCEntryEvent
{
  public final static int TYPE = 0x4;

  private FCTimer oldTimer;
  private byte[] oldValue;

  /**
   * The old value and old timer may be null, for example when the listener asked for neither.
   */
  public FCEntryChangeEvent(FastCache source, int tableId, byte[] key, byte[] oldValue, FCTimer oldTimer, byte[] value, FCTimer timer)
  {
    super(TYPE, source, tableId, key, value, timer);
    this.oldValue = oldValue;
    this.oldTimer = oldTimer;
  }

  public byte[] getOldValue()
  {
    return oldValue;
  }

  public FCTimer getOldFCTimer() { return oldTimer; }

  /**
   * Bytes are decoded with the platform default charset; a null old value or timer prints as null.
   */
  public String toString() { return super.toString() + ", oldValue=" + (oldValue == null ? "null" : new String(oldValue)) + ", oldTimer=" + oldTimer + "[type=CHANGE]"; }
}
