package com.caltarex.fc.cmd;

import com.caltarex.fc.FCCommand;

/**
* This request allows one to release a lock on a given entry.
* 
* @see LockCommand
 */
public class UnLockCommand extends FCCommand {
  /**
  * This constant represents the type of the {@link UnLockCommand}.
  */
  public final static int TYPE_UNLOCK = 16973824;

  /**
  * Creates a new UnLockCommand to unlock a given entry
  *
  * @param table the table concerned by this command
  * @param key the key concerned by this command
  * @param context an object used to identify the response, given the command.
  */
  public UnLockCommand(int table, byte[] key, Object context) {
    // This extends FCCommand directly, so GetCommand's null check does not apply; the check below
    // rejects both a null and an empty key. The action stays -1.
    super(TYPE_UNLOCK, table, key, context);
    if ((key == null) || (key.length == 0))
	    throw new IllegalArgumentException("Invalid arguments (invalid key)");
  }
}
