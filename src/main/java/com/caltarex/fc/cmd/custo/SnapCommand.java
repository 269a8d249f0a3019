/*
 * Snap request aimed at one target, carrying nothing beyond its type and target.
 */
package com.caltarex.fc.cmd.custo;

public class SnapCommand extends TargetedCommand
{
  public final static int TYPE_SNAP = 0x10030000;
  
  public SnapCommand(int target, Object context)
  {
    super(TYPE_SNAP, target, context);
  }
  
}
