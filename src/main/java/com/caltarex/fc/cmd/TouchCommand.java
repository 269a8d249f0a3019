package com.caltarex.fc.cmd;

/**
* This request allows one to "touch" an entry.
 */
public class TouchCommand extends GetCommand {
  /**
  * This constant represents the type of the {@link TouchCommand}.
  */
  public final static int TYPE_TOUCH = 262144;

  /**
  * Creates a new TouchCommand
  *
  * @param table the table concerned by this command
  * @param key the key concerned by this command
  * @param context an object used to identify the response, given the command.
  */
  public TouchCommand(int table, byte[] key, Object context) {
    this(table, key, GET_NONE, context);
  }

  /**
  * Creates a new TouchCommand
  *
  * @param table the table concerned by this command
  * @param key the key concerned by this command
  * @param action the kind of elements returned
  * @param context an object used to identify the response, given the command.
  */
  public TouchCommand(int table, byte[] key, int action, Object context) {
    // Only a null key is rejected, by GetCommand. An empty key is accepted here, unlike in
    // LockCommand, RemoveCommand and UpdateCommand.
    super(TYPE_TOUCH, table, key, action, context);
  }
}
