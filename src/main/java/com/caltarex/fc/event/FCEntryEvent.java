/*
 * Base event for one cache table entry. It carries the entry's table id, key, value and timer,
 * plus a type code that each subclass fixes. Subclasses append their own tag to this toString.
 */
package com.caltarex.fc.event;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCache;

import java.util.EventObject;

/**
 * The FCEntryEvent is an ancestor of various entry events related to
 * lifecycle of Fast Cache table entries.
 */
public class FCEntryEvent extends EventObject
{
  private int type;
  private int tableId;
  private byte[] key;
  private byte[] value;
  private FCTimer timer;

  /**
   * The key and value arrays are kept as passed. EventObject rejects a null source with
   * IllegalArgumentException, and getFastCache casts the source back.
   */
  public FCEntryEvent(int type, FastCache source, int tableId, byte[] key, byte[] value, FCTimer timer)
  {
    super(source);
    this.type = type;
    this.tableId = tableId;
    this.key = key;
    this.value = value;
    this.timer = timer;
  }

  public FastCache getFastCache() { return (FastCache)getSource(); }
  public int getType() { return type; }
  public int getTableId() { return tableId; }
  public byte[] getKey() { return key; }
  public byte[] getValue() { return value; }
  public FCTimer getFCTimer() { return timer; }

  public String toString()
  {
    // Key and value bytes are decoded with the platform default charset, and null arrays print as
    // null.
    return "FCEntryEvent [table=" + tableId + ", key=" + (key == null ? "null" : new String(key)) + ", value=" + (value == null ? "null" : new String(value)) + ", timer=" + timer + "]";
  }
}
