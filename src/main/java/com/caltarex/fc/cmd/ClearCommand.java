package com.caltarex.fc.cmd;

/**
* Command to clear a given table or entry.
*/
public class ClearCommand extends SizeCommand {
  /**
   * This constant represents the type of the {@link ClearCommand}.
   */
  public final static int TYPE_CLEAR = 1114112;

  /**
  * Creates a new ClearCommand to clear a table
  *
  * @param tableId the table to clear
  * @param context the context
  */
  public ClearCommand(int tableId, Object context) {
    // A null key targets the whole table rather than one entry.
    this(tableId, null, context);
  }
  
  /**
  * Creates a new ClearCommand to clear an entry
  *
  * @param tableId the table in which the entry should be cleared
  * @param key the key to clear
  * @param context the context
  */
  public ClearCommand(int tableId, byte[] key, Object context) {
    // Built on SizeCommand, so a clear also carries a size that starts at -1, and neither a null
    // nor an empty key is rejected.
    super(TYPE_CLEAR, tableId, key, context);
  }

}
