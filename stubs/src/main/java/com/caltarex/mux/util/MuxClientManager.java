// Stand-in for the mux library's client manager (an outside library that no registry serves): the
// MuxClients of one connection that wait for their replies, found again by id.
package com.caltarex.mux.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MuxClientManager {
  private final Map<Long, MuxClient> clients = new HashMap<>();

  /** Sends the client's request and waits for its reply; false when not sent, canceled or timed out. */
  public boolean runMuxClient(MuxClient client) {
    synchronized (clients) {
      clients.put(client.id, client);
    }
    try {
      synchronized (client.lock) {
        if (!client.sendMuxData())
          return false;
        long end = System.currentTimeMillis() + client.timeout;
        long left = client.timeout;
        while (!client.resumed && !client.canceled && left > 0) {
          client.lock.wait(left);
          left = end - System.currentTimeMillis();
        }
        if (!client.resumed)
          client.canceled = true;
        return client.resumed;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    } finally {
      synchronized (clients) {
        clients.remove(client.id);
      }
    }
  }

  public MuxClient getMuxClient(long id) {
    synchronized (clients) {
      return clients.get(id);
    }
  }

  public void cancelMuxClients() {
    ArrayList<MuxClient> list;
    synchronized (clients) {
      list = new ArrayList<>(clients.values());
    }
    for (MuxClient client : list) {
      synchronized (client.lock) {
        client.canceled = true;
        client.lock.notifyAll();
      }
    }
  }
}
