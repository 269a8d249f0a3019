/*
 * Requests the state of one target and holds the reply. The reply arrives through setState, which
 * builds a State snapshot that points back to this command and then calls setCompleted(true).
 * getState returns null until that happens, and again after reset.
 */
package com.caltarex.fc.cmd.custo;

public class StateCommand extends TargetedCommand
{
  public final static int TYPE_STATE = 0x10040000;

  private State state;

  public StateCommand(int target, Object context)
  {
    super(TYPE_STATE, target, context);
  }

  public void setState(int clients, int nbEntries, int nbBuffers, long nbBytes, int backupPeriod, int traceLevel)
  {
    // The state is assigned before setCompleted is called, so code that sees the command as
    // completed also finds the snapshot set.
    this.state = new State(this, clients, nbEntries, nbBuffers, nbBytes, backupPeriod, traceLevel);
    setCompleted(true);
  }

  public State getState()
  {
    return state;
  }

  /**
   * Snapshot of the reported values, with getters only. Its link back to the command lets code
   * that holds just the State reach the command and its target.
   */
  public static class State
  {
    private int clients;
    private int entries;
    private int buffers;
    private long bytes;
    private int backup;
    private int trace;
    private StateCommand command;

    public State(StateCommand command, int clients, int entries, int buffers, long bytes, int backup, int trace)
    {
      this.command = command;
      this.clients = clients;
      this.entries = entries;
      this.buffers = buffers;
      this.bytes = bytes;
      this.backup = backup;
      this.trace = trace;
    }

    public StateCommand getStateCommand() { return command; }
    public int getClients() { return clients; }
    public int getEntries() { return entries; }
    public int getBuffers() { return buffers; }
    public long getBytes() { return bytes; }
    public int getBackupPeriod() { return backup; }
    public int getTraceLevel() { return trace; }
    
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("State [clients=").append(String.valueOf(clients));
      buf.append(", entries=").append(String.valueOf(entries));
      buf.append(", buffers=").append(String.valueOf(buffers));
      buf.append(", bytes=").append(String.valueOf(bytes));
      buf.append(", backup-period=").append(String.valueOf(backup));
      // The trace level is printed by name through TraceCommand, so an unknown level such as 9
      // shows as trace-level=???.
      buf.append(", trace-level=").append(TraceCommand.getLevelAsString(trace));
      buf.append("]");
      return buf.toString();
    }
  }

  /**
   * Drops the previous reply before the superclass reset, so a reused command reports null until
   * the next setState.
   */
  public void reset()
  {
    state = null;
    super.reset();
  }
}
