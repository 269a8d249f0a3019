// Stand-in for the mux library's MuxClient (an outside library that no registry serves): one
// request that a thread sends and then waits for, until it is resumed, canceled or timed out.
package com.caltarex.mux.util;

public abstract class MuxClient {
  protected final long id;
  protected final long timeout;
  protected final Object lock = new Object();
  protected boolean canceled;
  boolean resumed;

  protected MuxClient(long id, long timeout) {
    this.id = id;
    this.timeout = timeout;
  }

  public long getId() {
    return id;
  }

  /** Sends the request; false when it could not be sent. */
  public abstract boolean sendMuxData();

  /** Wakes the waiting thread; the caller holds the lock or takes it here. */
  public boolean resume() {
    synchronized (lock) {
      resumed = true;
      lock.notifyAll();
      return true;
    }
  }
}
