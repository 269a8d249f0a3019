/*
 * Single callback through which FCEvent instances reach a listener.
 */
package com.caltarex.fc.event;

public interface FCEventListener 
{
  public void fcEvent(FCEvent event);
}
