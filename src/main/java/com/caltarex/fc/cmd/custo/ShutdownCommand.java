/*
 * Shutdown request aimed at one target, carrying nothing beyond its type and target.
 */
package com.caltarex.fc.cmd.custo;

public class ShutdownCommand extends TargetedCommand
{
  public final static int TYPE_SHUTDOWN = 0x10020000;

  public ShutdownCommand(int target, Object context)
  {
    super(TYPE_SHUTDOWN, target, context);
  }
}
