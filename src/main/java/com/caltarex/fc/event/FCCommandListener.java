package com.caltarex.fc.event;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FastCache;

/**
 * Allows to be notified asynchronously of the completion (success or not) of
 * a fast-cache command.
 */
public interface FCCommandListener {
  /**
   * Method called by the fast-cache when the {@link FCCommand command} has been
   * successfully processed.
   */
  public void commandCompleted(FastCache fc, FCCommand command);
  /**
   * Method called by the fast-cache when the {@link FCCommand command} has not been
   * successfully processed.
   */
  public void commandFailed(FastCache fc, FCCommand command, FCException exception);
}
