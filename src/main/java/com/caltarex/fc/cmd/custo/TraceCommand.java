/*
 * Asks a target to change its trace level and carries the previous level back. The constructor
 * takes the new level, setResponse stores the old one, and reset zeroes it. Levels run from 1
 * (emergency) to 8 (debug).
 */
package com.caltarex.fc.cmd.custo;

public class TraceCommand extends TargetedCommand
{
  public final static int TYPE_TRACE = 0x10050000;

  public final static int LEVEL_EMERG = 1;
  public final static int LEVEL_ALERT = 2;
  public final static int LEVEL_CRIT = 3;
  public final static int LEVEL_ERR = 4;
  public final static int LEVEL_WARNING = 5;
  public final static int LEVEL_NOTICE = 6;
  public final static int LEVEL_INFO = 7;
  public final static int LEVEL_DEBUG = 8;

  private int newLevel;
  private int oldLevel;

  public TraceCommand(int target, int newLevel, Object context)
  {
    super(TYPE_TRACE, target, context);
    this.newLevel = newLevel;
  }

  public void setResponse(int oldLevel)
  {
    this.oldLevel = oldLevel;
  }

  public int getNewLevel() { return newLevel; }
  public int getOldLevel() { return oldLevel; }

  /**
   * Maps a level to its constant's name; any value outside 1 to 8, such as 0, returns ???.
   */
  public final static String getLevelAsString(int level)
  {
    switch (level) {
    case LEVEL_EMERG: return "LEVEL_EMERG";
    case LEVEL_ALERT: return "LEVEL_ALERT";
    case LEVEL_CRIT: return "LEVEL_CRIT";
    case LEVEL_ERR: return "LEVEL_ERR";
    case LEVEL_WARNING: return "LEVEL_WARNING";
    case LEVEL_NOTICE: return "LEVEL_NOTICE";
    case LEVEL_INFO: return "LEVEL_INFO";
    case LEVEL_DEBUG: return "LEVEL_DEBUG";
    default: return "???";
    }
  }

  /**
   * Zero matches no level, so after reset the old level prints as ???.
   */
  public void reset()
  {
    oldLevel = 0;
    super.reset();
  }
}
