package com.caltarex.fc.cmd;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCTimer;

/**
 * This command gets the value and/or the timer of an entry.
 */

public class GetCommand extends FCCommand {
  /**
   * This constant represents the type of the {@link GetCommand}.
   */
  public final static int TYPE_GET = 65536;
  
  /**
   * These are the same values as EnumCommand's GET_* constants; GET_ALL equals GET_VALUE |
   * GET_TIMER.
   */
  public final static int GET_NONE = 0;
  public final static int GET_VALUE = 1;
  public final static int GET_TIMER = 2;
  public final static int GET_ALL = 3;

  /****************************************************************************************
   *                                                                                      *
   *                             Construction                                             *
   *                                                                                      *
   ***************************************************************************************/
  /**
   * Creates a new simple GetCommand
   * @param table the table concerned by this command
   * @param key the key concerned by this command
   * @param action the kind of elements returned
   * @param context an object used to identify the response, given the command.
   */
  public GetCommand(int table, byte[] key, int action, Object context) {
    super(TYPE_GET,table,key,action,context);
    // Only null is rejected here; an empty key passes. Subclasses that need a non-empty key check
    // for it themselves.
    if (key == null)
      throw new IllegalArgumentException("Invalid arguments (key is null)");
  }

  /**
   * Lets subclasses supply their own type code while keeping the null-key check.
   */
  protected GetCommand(int type, int table, byte[] key, int action, Object context) {
    super(type,table,key,action,context);
    if (key == null)
      throw new IllegalArgumentException("Invalid arguments (key is null)");
  }
  /****************************************************************************************
   *                                                                                      *
   *                             Response                                                 *
   *                                                                                      *
   ***************************************************************************************/

  /**
   * Sets the response associated to this command. Note that this method is not supposed to be used by the user.
   * @param v the value to set
   * @param t the timer associated to the entry
   */
  public void setResponse(byte[] v, FCTimer t) {
    // Either argument may be null. Both are stored as given, without copying.
    value = v;
    timer = t;
  }
  /**
   * returns the value 
   */
  public byte[] getValue() {
    return value;
  }
  /**
   * returns the timer associated to the entry
   */
  public FCTimer getFCTimer() {
    return timer;
  }

  /**
   * Clears the previous value and timer as well as the completion flag, so a reused command
   * carries no stale result.
   */
  public void reset() {
    this.value = null;
    this.timer = null;
    super.reset();
  }

  /****************************************************************************************
   *                                                                                      *
   *                             Data                                                     *
   *                                                                                      *
   ***************************************************************************************/

  private byte[] value;
  private FCTimer timer;
}
