/*
 * Keeps two registries of cache listeners and routes incoming events to them. Entry (table)
 * listeners sit in an id-keyed hashtable guarded by its own monitor. Registering one sends an
 * AddListenerCommand over the given MuxConnection and undoes the local entry if the server returns
 * an error; removing one sends a RemoveListenerCommand. Cache-wide event listeners sit in a
 * copy-on-write array that is swapped under fcEventLock, so fcEvent dispatches without locking.
 * Each listener's queue is registered with Utils.dispatcher on add and released on remove.
 */
package com.caltarex.fc.impl;

import alcatel.tess.hometop.gateways.utils.IntHashtable;

import com.caltarex.fc.FCException;
import com.caltarex.fc.event.FCEntryEvent;
import com.caltarex.fc.event.FCEntryListener;
import com.caltarex.fc.event.FCEntryListenerCriteria;
import com.caltarex.fc.event.FCEvent;
import com.caltarex.fc.event.FCEventListener;
import com.caltarex.fc.impl.cmd.AddListenerCommand;
import com.caltarex.fc.impl.cmd.RemoveListenerCommand;
import com.caltarex.mux.MuxConnection;

public class FCListenerManager {

  private FastCacheImpl fc;
  private IntHashtable entryListeners = new IntHashtable();
  private Object fcEventLock = new Object();
  /**
   * Never changed in place: add and remove build a new array under fcEventLock and assign it. A
   * reader holding an old reference keeps a stable snapshot, and the volatile write publishes the
   * new array to fcEvent.
   */
  private volatile FCEventListenerWrapper[] eventListeners = VOID;
  private static final FCEventListenerWrapper[] VOID = new FCEventListenerWrapper[0];

  public FCListenerManager(FastCacheImpl fc) {
    this.fc = fc;
  }

  /**
   * Only the table lookup holds the lock; parsing and dispatch run outside it. An event for an
   * unregistered id, or one the serializer parses to null, is dropped silently.
   */
  public void entryEvent(int id, int type, byte buffer[], int offset, int length) {
    FCEntryListenerWrapper wrapper = null;
    synchronized (entryListeners)  {
      wrapper = (FCEntryListenerWrapper) entryListeners.get(id);
    }
    if (wrapper == null)
      return;
    FCEntryEvent evt = FCCommandSerializer.parseEvent(fc, type, buffer, offset, length);
    if (evt == null)
      return;
    Utils.dispatchEntryEvent(wrapper.listener, wrapper.queue, evt);    
  }

  public void fcEvent(FCEvent event) {
    // Reads the volatile field once, so a listener added or removed during the loop does not
    // change this dispatch.
    FCEventListenerWrapper copy[] = eventListeners;
    for (int i = 0; i < copy.length; i++)
      Utils.dispatchFCEvent(copy[i].listener, copy[i].queue, event);
  }

  public int addFCEntryListener(MuxConnection con, String queue, FCEntryListener listener, FCEntryListenerCriteria criterion) {
    return -1;
  }

  public MuxConnection removeFCEntryListener(int id) {
    return null;
  }


  public int addFCTableListener(MuxConnection con, String queue, FCEntryListener listener, FCEntryListenerCriteria criteria[]) throws FCException {
    FCEntryListenerWrapper wrapper = new FCEntryListenerWrapper(con, queue, listener, criteria);

    // The wrapper is stored before the command is sent, so an event for this id that arrives while
    // executeSync waits can already be routed by entryEvent.
    synchronized (entryListeners) {
      entryListeners.put(wrapper.id, wrapper);
    }
    AddListenerCommand cmd = new AddListenerCommand(wrapper.id, criteria);
    Utils.dispatcher.addUser(queue);
    int err = FastCacheImpl.executeSync(con, cmd);
    // A non-zero result code undoes both the table entry and the dispatcher registration before it
    // is raised as FCException.
    if (err != 0) {
      synchronized (entryListeners) {
        entryListeners.remove(wrapper.id);
      }
      Utils.dispatcher.removeUser(queue);
      throw new FCException(err);
    }
    return wrapper.id;
  }

  public void removeFCTableListener(int id) {
    FCEntryListenerWrapper wrapper = null;
    synchronized (entryListeners) {
      wrapper = (FCEntryListenerWrapper) entryListeners.remove(id);
    }
    if (wrapper == null)
      return;
    RemoveListenerCommand cmd = new RemoveListenerCommand(id);
    // The result code is not checked; local cleanup runs either way.
    FastCacheImpl.executeSync(wrapper.connection, cmd);
    Utils.dispatcher.removeUser(wrapper.queue);
    wrapper.removeAll();
    wrapper = null;
  }



  public int addFCEventListener(String queue, FCEventListener listener) {
    FCEventListenerWrapper wrapper = new FCEventListenerWrapper(queue, listener);
    Utils.dispatcher.addUser(queue);
    synchronized (fcEventLock) {
      FCEventListenerWrapper temp[] = new FCEventListenerWrapper[eventListeners.length + 1];
      System.arraycopy(eventListeners, 0, temp, 0, eventListeners.length);
      temp[eventListeners.length] = wrapper;
      eventListeners = temp;
    }
    return wrapper.id;
  }

  public boolean removeFCEventListener(int id) {
    synchronized (fcEventLock) {
      int length = eventListeners.length;
      int pos = -1;
      for (int i = 0; i < length; i++) {
        if (eventListeners[i].id == id) {
          pos = i;
          break;
        }
      }
      if (pos == -1)
        return false;
      FCEventListenerWrapper old = eventListeners[pos];
      // Example: with three listeners and the match at pos 1, element 0 is copied first, then
      // element 2 moves to index 1. Removing the only listener reuses the shared empty VOID array.
      FCEventListenerWrapper dest[] = length == 1 ? VOID : new FCEventListenerWrapper[length - 1];
      if (pos > 0)
        System.arraycopy(eventListeners, 0, dest, 0, pos);
      if (pos < length - 1)
        System.arraycopy(eventListeners, pos + 1, dest, pos, length - 1 - pos);
      Utils.dispatcher.removeUser(old.queue);
      old.removeAll();
      old = null;
      eventListeners = dest;
    }
    return true;
  }


  private static class FCEntryListenerWrapper {
    private static int seed = 0;
    private int id;
    private boolean tableListener = false;
    private MuxConnection connection;
    private String queue;
    private FCEntryListener listener;
    private FCEntryListenerCriteria criterion;
    private FCEntryListenerCriteria criteria[];

    private void removeAll() {
      listener = null;
      criterion = null;
      criteria = null;
    }

    private FCEntryListenerWrapper(MuxConnection connection, String queue, FCEntryListener listener, FCEntryListenerCriteria criterion) {
      this.connection = connection;
      this.queue = queue;
      this.listener = listener;
      this.criterion = criterion;
      synchronized (FCEntryListenerWrapper.class) {
        // Ids start at 1 and count up; on overflow past Integer.MAX_VALUE the counter restarts at
        // 1, so ids stay positive but can repeat after wrapping.
        seed++;
        if (seed < 0) {
          seed = 1;
        }
        id = seed;
      }
    }

    private FCEntryListenerWrapper(MuxConnection connection, String queue, FCEntryListener listener, FCEntryListenerCriteria[] criteria) {
      tableListener = true;
      this.connection = connection;
      this.queue = queue;
      this.listener = listener;
      this.criteria = criteria;
      synchronized (FCEntryListenerWrapper.class) {
        seed++;
        if (seed < 0) {
          seed = 1;
        }
        id = seed;
      }
    }
  }

  private static class FCEventListenerWrapper {
    private static int seed = 0;
    private int id;
    private String queue;
    private FCEventListener listener;

    private void removeAll() {
      listener = null;
    }

    private FCEventListenerWrapper(String queue, FCEventListener listener) {
      this.queue = queue;
      this.listener = listener;
      synchronized (FCEventListenerWrapper.class) {
        seed++;
        if (seed < 0) {
          seed = 1;
        }
        id = seed;
      }
    }
  }
}
