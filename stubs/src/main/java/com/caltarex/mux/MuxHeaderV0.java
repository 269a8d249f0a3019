// Stand-in for the mux library's MuxHeaderV0 (an outside library that no registry serves): the
// session id, channel id and flags (message kind) of one mux message.
package com.caltarex.mux;

public class MuxHeaderV0 {
  private long sessionId;
  private int channelId;
  private int flags;

  public void set(long sessionId, int channelId, int flags) {
    this.sessionId = sessionId;
    this.channelId = channelId;
    this.flags = flags;
  }

  public long getSessionId() {
    return sessionId;
  }

  public int getChannelId() {
    return channelId;
  }

  public int getFlags() {
    return flags;
  }
}
