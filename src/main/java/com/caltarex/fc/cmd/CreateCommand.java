package com.caltarex.fc.cmd;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FCUtils;

/**
 * This command creates a new value on a given entry.
 * User can specify if he wants to force to create the value even if it already exists.
 */
public class CreateCommand extends GetCommand {
    /**
     * This constant represents the type of the {@link CreateCommand}.
     */
    public final static int TYPE_CREATE = 16777216;

    /**
     * Creates a new CreateCommand.
     * @param table the table concerned by this command
     * @param key the key concerned by this command
     * @param newValue the new value to set on the entry
     * @param newTimer the new timer to set
     * @param forceCreation a flag indicating if the creation has to be forced even if the entry already exists.
     * @param context an object used to identify the response, given the command.
     */
    public CreateCommand(int table, byte[] key, byte[] newValue, FCTimer newTimer,
	    boolean forceCreation, Object context) {
	this(table, key, newValue, newTimer, forceCreation, GET_NONE, context);
    }

    /**
     * Creates a new CreateCommand with an associated action.
     * @param table the table concerned by this command
     * @param key the key concerned by this command
     * @param newValue the new value to set on the entry
     * @param newTimer the new timer to set
     * @param forceCreation a flag indicating if the creation has to be forced even if the entry already exists.
     * @param action the actions desired by the client 
     * @param context an object used to identify the response, given the command.
     */
    public CreateCommand(int table, byte[] key, byte[] newValue, FCTimer newTimer,
	    boolean forceCreation, int action, Object context) {
	super(TYPE_CREATE, table, key, action, context);
	// The super constructor already rejects a null key, so this check adds the empty-key case,
	// with a different message.
	if ((key == null) || (key.length == 0))
	    throw new IllegalArgumentException("Invalid arguments (invalid key)");
	// A null value becomes the shared empty array, so getNewValue never returns null. That array
	// is shared by every command and must not be written to.
	if (newValue == null) {
	    newValue = FCUtils.BLANK;
	}
	this.newValue = newValue;
	// The timer may be null and is stored as given.
	this.newTimer = newTimer;
	this.force = forceCreation;
    }

    /**
     * Returns <code>true</code> if the entry is to be affected even if the entry already exists.
     */
    public boolean doForce() {
	return force;
    }
    /**
     * Returns the value to set at creation time of the entry.
     */
    public byte[] getNewValue() {
	return newValue;
    }

    /**
     * Returns the timer to set on the entry.
     */
    public FCTimer getNewFCTimer() {
        return newTimer;
    }

    /*************************************************************************
     * Attributes
     *************************************************************************/

    private boolean force;
    private byte[] newValue;
    private FCTimer newTimer;
}
