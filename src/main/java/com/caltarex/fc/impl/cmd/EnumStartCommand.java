package com.caltarex.fc.impl.cmd;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.impl.EnumCommandListImpl;

/**
 * Starts the enumeration of an EnumCommand under the id of its list, which receives the size.
 */
public class EnumStartCommand extends FCCommand {
  public final static int TYPE_ENUM_START = 131072000;

  public EnumStartCommand(EnumCommand command, EnumCommandListImpl list) {
    super(TYPE_ENUM_START, command.getTableId(), command.getKey(), command.getAction(), list);
  }
}
