package com.caltarex.fc.impl.cmd;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.cmd.EnumCommand;

/**
 * Ends an enumeration before all its entries were loaded, so the server drops its list.
 */
public class EnumStopCommand extends FCCommand {
  public final static int TYPE_ENUM_STOP = 131137536;

  public EnumStopCommand(EnumCommand command) {
    super(TYPE_ENUM_STOP, command.getTableId(), command.getList());
  }
}
