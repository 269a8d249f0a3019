package com.caltarex.fc.impl.cmd;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.impl.EnumCommandListImpl;

/**
 * Loads the next page of an enumeration into its list; a load size of -1 asks for all the rest.
 */
public class EnumNextCommand extends FCCommand {
  public final static int TYPE_ENUM_NEXT = 131203072;

  private int loadSize;

  public EnumNextCommand(EnumCommand command, EnumCommandListImpl list) {
    super(TYPE_ENUM_NEXT, command.getTableId(), null, command.getAction(), list);
    this.loadSize = command.getLoadSize();
  }

  public int getLoadSize() {
    return loadSize;
  }
}
