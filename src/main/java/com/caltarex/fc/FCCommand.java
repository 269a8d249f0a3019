package com.caltarex.fc;

/**
 * An FCCommand represents a command that can be submitted to the cache. It is used either to get informations from the cache, or to apply some modifications (update, creation or
 * deletion of an entry, etc).
 * You submit commands through the various <code>execute</code> methods of the {FastCache} interface.
 * 
 * @see FastCache#execute(FCCommand)
 */
public class FCCommand {

  /**
   * Constructors are protected so commands are only built through subclasses. An absent table or
   * action defaults to -1, and an absent key or context to null.
   */
  protected FCCommand(int type) {
    init(type, -1, null, -1, null);
  }

  protected FCCommand(int type, Object context) {
    init(type, -1, null, -1, context);
  }

  protected FCCommand(int type, int table, Object context) {
    init(type, table, null, -1, context);
  }

  protected FCCommand(int type, int table, byte[] key, Object context) {
    init(type, table, key, -1, context);
  }

  protected FCCommand(int type, int table, byte[] key, int action, Object context) {
    init(type, table, key, action, context);
  }

  private FCCommand() {
  }

  /**
   * All constructors go through here, so every command gets the same defaults for the fields it
   * does not set.
   */
  private void init(int type, int table, byte[] key, int action, Object context) {
    this.type = type;
    this.tableId = table;
    this.key = key;
    this.action = action;
    this.context = context;
  }

  /**
   * Returns the type of the command, i.e. its exact nature. 
   * See each command type for more detailes (see {@link com.caltarex.fc.cmd.GetCommand}, {@link com.caltarex.fc.cmd.SizeCommand}, {@link com.caltarex.fc.cmd.EnumCommand} , etc).
   *
   * @return An integer indicating the type of the command.
   */
  public int getType() {
    return type;
  }

  /**
   * Returns the action (if any) associated to the command, or -1 if none was given. See each command for the list of pertinent actions.
   */
  public int getAction() {
    return action;
  }

  /**
   * Returns the table concerned by the command, or -1 if no table is concerned.
   */
  public int getTableId() {
    return tableId;
  }

  /**
   * Returns the key concerned by the command or <code>null</code> if no (or more than one) key is concerned by the command.
   */
  public byte[] getKey() {
    return key;
  }

  /**
   * Returns the context of the command. This object is the one specified by the user when building the command.
   */
  public Object getContext() {
    return context;
  }

  /**
   * This method is used by the cache to inform that the command has succeeded
   * @see #hasCompleted
   */
  public void setCompleted(boolean completed) {
    // Set by the cache once the command has run; a new command starts as not completed.
    this.completed = completed;
  }

  /**
   * To know if a command has succeeded or not after it has been executed, call this method.
   * In asynchronous case, the only way to know if the command has succeeded is to call this method and see if it returns <code>true</code>.
   * 
   * @return <code>true</code> if the command has succeeded, <code>false</code> otherwise.
   * @see #reset()
   */
  public boolean hasCompleted() {
    return completed;
  }

  /**
   * Resets the completed status of the command, so that it can be reused.
   */
  public void reset() {
    // This only clears the completion flag. Subclasses that hold a result override it to clear
    // that result too.
    this.completed = false;
  }

  /*************************************************************************
   * Data
   *************************************************************************/

  protected int type;
  protected int action;
  protected int tableId;
  protected byte[] key;
  protected Object context;
  protected boolean completed;
}
