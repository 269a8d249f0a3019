package com.caltarex.fc.impl.cmd;

import com.caltarex.fc.FCCommand;

/**
 * Cancels a listener on the server; the action carries the listener id.
 */
public class RemoveListenerCommand extends FCCommand {
  public final static int TYPE_REMOVE_LISTENER = 1073741824;

  public RemoveListenerCommand(int id) {
    super(TYPE_REMOVE_LISTENER, -1, null, id, null);
  }
}
