/*
 * Base for commands aimed at one server, master (1) or slave (2). It adds that target number,
 * stored without checks, to what FCCommand holds. The second constructor also passes a table, key
 * and action up to FCCommand.
 */
package com.caltarex.fc.cmd.custo;

import com.caltarex.fc.FCCommand;

public class TargetedCommand extends FCCommand
{
  public final static int TARGET_MASTER = 1;
  public final static int TARGET_SLAVE = 2;

  private int target;

  protected TargetedCommand(int type, int target, Object context)
  {
    super(type, context);
    this.target = target;
  }

  protected TargetedCommand(int type, int target, int table, byte[] key, int action, Object context)
  {
    super(type, table, key, action, context);
    this.target = target;
  }

  public int getTarget() { return target; }

}
