package com.caltarex.fc.cmd;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCTimer;

/**
 * Command used to get the keys of a table, with possibly the values and {@link FCTimer timers} associated to those keys.
 * You can specify one of the {@link #getAction actions}:
 * <ul>
 * <li>{@link #GET_NONE None}: in this case, you will just get the keys of the matching entries, but not their associated values nor their timers.
 * <li>{@link #GET_VALUE Values}: the keys and their values.
 * <li>{@link #GET_TIMER Timers}: the keys and their timers.
 * <li>{@link #GET_ALL All}: the keys, the values <u>and</u> the timers.
 * </ul>
 * The result is available through {@link #getList()}.
 */
public class EnumCommand extends FCCommand {

  /**
   * This constant represents the {@link FCCommand#getType() type} of a {@link FCCommand command} allowing the enumeration of a table.
   */
  public final static int TYPE_ENUM = 131072;

  /**
   * When used as an action for this command, this will only return the keys on the target (here, the table) of the command.
   */
  public final static int GET_NONE = 0;

  /**
   * When used as an action for this command, the enum command will only return the keys and values on the target (here, the table) of the command.
   */
  public final static int GET_VALUE = 1;

  /**
   * When used as an action for this command, the enum command will only return the keys and timers on the target (here, the table) of the command.
   */
  public final static int GET_TIMER = 2;

  /**
   * When used as an action for this command, the enum command will return the keys, their values and their timers on the target (here, the table) of the command.
   */
  public final static int GET_ALL = 3;

  /**
   * When used as an action for this command, the matching entries are removed.
   */
  public final static int REMOVE = 256;

  /**
   * Holds the result of an enumeration. It may be only partly loaded: loaded() can be below size()
   * until all entries arrive.
   */
  public interface List {
    /**
     * Gets the command of this enumeration.
     *
     * @return the related command.
     */
    public EnumCommand getEnumCommand();

    /**
     * Gets the total number of entries of this list.
     *
     * @return the size of the list.
     */
    public int size();

    /**
     * Gets the number of entries that are already loaded. If you need to know if the list is complete, 
     * then test if this the returned value equals the {@link #size() total size}.
     *
     * @return the number of entries loaded.
     */
    public int loaded();

    /**
     * Appends the given list to this one.
     */
    public void add(List other);
    
    /**
     * Gets the key of the entry at the specified index.
     *
     * @param index the index of the lookuped entry, between 0 and {@link #size()}.
     * @return an array of bytes relative to the i-th key.
     */
    public byte[] getKey(int index);

    /**
     * Gets the keys of this list.
     *
     * @return an array of bytes containing all keys of this list.
     */
    public byte[][] getKeys();

    /**
     * Get the value of the i-th key.
     *
     * @return an array of bytes corresponding to the i-th key.
     */
    public byte[] getValue(int index);

    /**
     * Gets the values of the elements of this list.
     *
     * @return an array of arrays of bytes containing all values of the list.
     * @see #getKeys for more details.
     */
    public byte[][] getValues();

    /**
     * Get the timer of the i-th key.
     *
     * @return the FCTimer associated to the i-th key.
     */
    public FCTimer getFCTimer(int index);

    /**
     * Gets the timers of the elements of this list.
     *
     * @return an array of timers containing all timers of the list.
     * @see #getKeys for more details.
     */
    public FCTimer[] getTimers();

	/**
	 * Discards the i-th element of the set.
	 *
	 * @param index the index to discard, between 0 and the value returned by {@link #size()}.
	 */
	public void discard(int index);

	/**
	 * Discards all elements of the set.
	 */
	public void discard();

	/**
	 * Close the enumeration and free all related resources.
	 */
	public void close();

  }
  /**
   * Creates a new EnumCommand, focusing on a specific key.
   *
   * @param tableId the id of the table
   * @param key the key concerned by this command.
   * @param action the kind of list and elements returned
   * @param context an object used to identify the response, given the command.
   */
  public EnumCommand (int tableId, byte[] key, int action, Object context) {
    // A load size of -1 means no limit was given.
    this(tableId, key, action, -1, context);
  }

  /**
   * Creates a new EnumCommand, focusing on a specific key and specifying a maximum amount of values retrieved.
   *
   * @param tableId the id of the table
   * @param key the key concerned by this command.
   * @param action the kind of list and elements returned
   * @param loadSize the command does not try to load more data than this value.
   * @param context an object used to identify the response, given the command.
   */
  public EnumCommand (int tableId, byte[] key, int action, int loadSize, Object context) {
    // Unlike GetCommand, no key check is made here, so a null key is accepted. GET_ALL equals
    // GET_VALUE | GET_TIMER, and REMOVE uses a bit outside those values.
    super(TYPE_ENUM, tableId, key, action, context);
    // Stored without a range check; -1 is the "none given" value that getLoadSize reports.
    this.loadSize = loadSize;
  }

  /**
   * Gets the provided load size.
   * @return the load size, <code>-1</code> if none was given.
   */
  public int getLoadSize() {
    return loadSize;
  }

  /**
   * Sets the result of this enumeration. Note that this method is not supposed to be used by the user.
   *
   * @see #getList
   */
  public void setList(List list) {
    // Any previous list is replaced, not closed or appended to.
    this.list = list;
  }
  /**
   * Gets the list of elements returned by this command.
   *
   * @return an instance of {@link List} containing the returned list or <code>null</code> if the response has no
   * list <i>yet</i>.
   */
  public List getList() {
    return list;
  }

  /**
   * No check is made; this has the same meaning as the constructor argument, with -1 meaning none.
   */
  public void setLoadSize(int loadSize) {
    this.loadSize = loadSize;
  }
  
  /**
   * This always throws, so an EnumCommand cannot be reused through reset; build a new command
   * instead.
   */
  public void reset() {
    throw new RuntimeException("Method reset() is not authorized for EnumCommand");
  }
  
  /****************************************************************************************
   *                                                                                      *
   *                             Data                                                     *
   *                                                                                      *
   ***************************************************************************************/

  private int loadSize;
  private List list;

}
