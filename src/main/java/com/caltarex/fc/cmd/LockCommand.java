package com.caltarex.fc.cmd;

/**
* This request allows one to take a lock on a given entry.
*
* @see UnLockCommand
 */
public class LockCommand extends GetCommand {
  /**
   * This constant represents the type of the {@link LockCommand}.
   */
  public final static int TYPE_LOCK = 16908288;

  /**
  * Creates a new LockCommand
  *
  * @param table the table concerned by this command
  * @param key the key concerned by this command
  * @param timeout the lock timeout. Must be positive or zero, or -1.
  * @param action the kind of elements returned
  * @param context an object used to identify the response, given the command.
  */
  public LockCommand(int table, byte[] key, long timeout, int action, Object context) {
    super(TYPE_LOCK, table, key, action, context);
    // The super constructor already rejects a null key; this adds the empty-key case.
    if ((key == null) || (key.length == 0))
	    throw new IllegalArgumentException("Invalid arguments (invalid key)");
    // Accepted timeouts are 0 or more, or exactly -1; for example, -2 is rejected.
    if ((timeout < 0) && (timeout != -1))
      	throw new IllegalArgumentException("Invalid arguments (invalid timeout : " + timeout + ")");
	this.timeout = timeout;
  }

  /**
  * Returns the timeout provided when the command was created.
  */
  public long getTimeout() {
    return timeout;
  }

  /*************************************************************************
   * Attributes
   *************************************************************************/

  private long timeout;
}
