package com.caltarex.fc.cmd;

/**
* This command is used when a client wants to remove an entry from the cache.
 */

public class RemoveCommand extends GetCommand {
  /**
   * This constant represents the type of the {@link RemoveCommand}.
   */
  public final static int TYPE_REMOVE = 1048576;

  /**
  * Creates a new RemoveCommand
  *
  * @param table the table id of the key
  * @param key the key to delete
  * @param context an object used to identify the response, given the command.
  */
  public RemoveCommand(int table, byte[] key, Object context) {
    this(table, key, GET_NONE, context);
  }
  /**
  * Creates a new RemoveCommand
  *
  * @param table the table id of the key
  * @param key the key to delete
  * @param action the kind of elements returned
  * @param context an object used to identify the response, given the command.
  */
  public RemoveCommand(int table, byte[] key, int action, Object context) {
    super(TYPE_REMOVE, table, key, action, context);
    // The super constructor already rejects a null key; this adds the empty-key case.
    if ((key == null) || (key.length == 0))
	    throw new IllegalArgumentException("Invalid arguments (invalid key)");
  }
}
