package com.caltarex.fc.cmd;

import com.caltarex.fc.FCCommand;

/**
* Command to get the number of keys of a given table or entry.
*/

public class SizeCommand extends FCCommand {
  	
  /** This constant represents the type of the {@link SizeCommand}.
  */
	  public final static int TYPE_SIZE = 196608;

	  /**
  * Creates a new SizeCommand
	  *
  * @param table the table concerned by this command
  * @param context the context
	  */
	  public SizeCommand(int table, Object context)  {
    // A null key makes the command apply to the whole table.
    this(table, null, context);
	  }
	 
  /**
  * Creates a new SizeCommand
	  *
  * @param table the table concerned by this command
	  * @param key the key concerned by this command.
  * @param context an object used to identify the response, given the command.
	  */
  public SizeCommand (int table, byte[] key, Object context) {
    // No key check is made, so both a null and an empty key are accepted.
    super(TYPE_SIZE, table, key, context);
	  }

  /**
   * Lets subclasses such as ClearCommand reuse the size result with their own type code.
   */
  protected SizeCommand (int type, int table, byte[] key, Object context) {
    super(type, table, key, context);
  }
	 
  /****************************************************************************************
   *                                                                                      *
   *                             Response                                                 *
   *                                                                                      *
   ***************************************************************************************/
	  /**
  * Sets the size of the demanded item
	  *
  * @param size the size to set.
	  */
	  public void setSize(int size) {
    // Stored as given; a negative value reads the same as "not retrieved".
    this.size = size;
	  }
	  /**
  * Returns the size of the object indicated in this command. 
  * If the method returns a negative value, then the size has not been retrieved.
	  *
  * @return the size retrieved.
	  */
	  public int getSize() {
    // This is -1 until setSize is called, and again after reset.
    return size;
  }

  public void reset() {
    // Restores the -1 "not retrieved" marker before clearing the completion flag.
    this.size = -1;
    super.reset();
  }

	  /****************************************************************************************
   *                                                                                      *
   *                             Data                                                     *
   *                                                                                      *
   ***************************************************************************************/

	  private int size = -1;
}
