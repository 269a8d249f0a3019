package com.caltarex.fc.cmd;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FCUtils;

/**
 * This command updates an entry by setting its value or its timer (or both of them).
 * A flag indicates which values (value, timer, or both) has to be updated.
 * <p>
 * If you want to restart the timer to its initial values, you can combine the action {@link #RESTART_TIMER}.
 */
public class UpdateCommand extends GetCommand {
  /**
   * This constant represents the type of the {@link UpdateCommand}.
   */
  public final static int TYPE_UPDATE = 16842752;

  /**
   * Specifies only the update of the value.
   */
  public final static int UPDATE_VALUE = 256;

  /**
   * Specifies only the update of the timer.
   */
  public final static int UPDATE_TIMER = 512;

  /**
   * Specifies the update of the value and the timer.
   */
  public final static int UPDATE_ALL = UPDATE_VALUE | UPDATE_TIMER;

  /**
   * this action is used to restart an already existing timer, to its initial values.
   */
  public final static int RESTART_TIMER = 1024;

  /**
   * Creates a new UpdateCommand.
   * 
   * @param table the table concerned by this command
   * @param key the key concerned by this command
   * @param value the new value to set on the entry
   * @param timer the new timer to set (if any, otherwise <code>null</code>).
   * @param action one of {@link #UPDATE_VALUE}, {@link #UPDATE_TIMER} or {@link #UPDATE_ALL}.
   * @param context an object used to identify the response, given the command.
   */
  public UpdateCommand(int table, byte[] key, byte[] value, FCTimer timer, int action, Object context) {
    // The UPDATE_* bits (256 and 512) and RESTART_TIMER (1024) do not overlap the GET_* values 0
    // to 3. The action is stored unchanged.
    super(TYPE_UPDATE, table, key, action, context);
    // A null value becomes the shared empty array, so getNewValue never returns null. That array
    // must not be written to.
    if (value == null) {
    	value = FCUtils.BLANK;
    }
    // The super constructor already rejects a null key; this adds the empty-key case.
    if ((key == null) || (key.length == 0))
      throw new IllegalArgumentException("Invalid arguments (invalid key)");
    this.value = value;
    // The timer may be null.
    this.timer = timer;
  }

  /**
   * Returns the new value to set.
   * 
   * @return the value to set, an empty array if none was given.
   */
  public byte[] getNewValue() {
    return value;
  }

  /**
   * Returns the new timer to set.
   * 
   * @return the timer to set, or <code>null</code> no timer has to be set.
   */
  public FCTimer getNewFCTimer() {
    return timer;
  }

  /*************************************************************************
   * Attributes
   *************************************************************************/

  private byte[] value;
  private FCTimer timer;
}
