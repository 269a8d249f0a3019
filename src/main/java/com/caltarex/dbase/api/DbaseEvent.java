package com.caltarex.dbase.api;

/**
 * An event received by DbaseLib.getEvent: the event code, and the key and value of the entry.
 */
public class DbaseEvent {
  private int event;
  private byte[] key;
  private byte[] value;

  DbaseEvent(int event) {
    this.event = event;
  }

  void setKey(byte[] key) {
    this.key = key;
  }

  void setValue(byte[] value) {
    this.value = value;
  }

  public int getEvent() {
    return event;
  }

  public byte[] getKey() {
    return key;
  }

  public byte[] getValue() {
    return value;
  }
}
