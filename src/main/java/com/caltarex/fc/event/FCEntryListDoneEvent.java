/*
 * Marks the end of a list-entries result: table id -1 and null key, value and timer, so it carries
 * no entry.
 */
package com.caltarex.fc.event;

import com.caltarex.fc.FastCache;

public class FCEntryListDoneEvent extends FCEntryListEvent
{
  public FCEntryListDoneEvent(FastCache source)
  {
    super(source, -1, null, null, null);
  }

  public String toString() { return super.toString() + "[type=LIST-DONE]"; }
}
