package com.caltarex.fc.impl.cmd;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.event.FCEntryListenerCriteria;

/**
 * Registers the criteria of a listener on the server; the action carries the listener id.
 */
public class AddListenerCommand extends FCCommand {
  public final static int TYPE_ADD_LISTENER = 536870912;

  public AddListenerCommand(int id, FCEntryListenerCriteria[] criteria) {
    super(TYPE_ADD_LISTENER, -1, null, id, criteria);
  }
}
