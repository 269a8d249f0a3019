package com.caltarex.fc.event;

/**
 * The FCEntryListener specifies the model related to table entry change events.
 */
public interface FCEntryListener
{
  /**
   * Receives every entry event subtype; use getType or the class to tell them apart.
   */
  public void fcEntryEvent(FCEntryEvent event);
}
