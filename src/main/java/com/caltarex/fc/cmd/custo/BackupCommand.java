/*
 * Carries a backup request to a master or slave target. The constructor records the requested
 * period, and setResponse stores the previous period reported back. reset sets that previous
 * period to zero before the superclass reset.
 */
package com.caltarex.fc.cmd.custo;

public class BackupCommand extends TargetedCommand
{
  public final static int TYPE_BACKUP = 0x10070000;

  private int newPeriod;
  private int oldPeriod;

  public BackupCommand(int target, int newPeriod, Object context)
  {
    super(TYPE_BACKUP, target, context);
    this.newPeriod = newPeriod;
  }

  public int getNewPeriod() { return newPeriod; }
  public int getOldPeriod() { return oldPeriod; }

  public void setResponse(int oldPeriod)
  {
    this.oldPeriod = oldPeriod;
  }

  public void reset()
  {
    oldPeriod = 0;
    super.reset();
  }
}
