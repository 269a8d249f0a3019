/*
 * Base for events whose source is a FastCache; getFastCache casts the source back to that type.
 */
package com.caltarex.fc.event;

import com.caltarex.fc.FastCache;

import java.util.EventObject;

public class FCEvent extends EventObject 
{
  public FCEvent(FastCache source) 
  {
    super(source);
  }

  public FastCache getFastCache() { return (FastCache)getSource(); }
}
