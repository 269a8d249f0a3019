/*
 * Keeps process-wide client state behind static methods: the name, tracer and thread pool that
 * init sets, three wrapping id counters, per-connection tables and one Dispatcher. The
 * per-connection MuxClientManager and LongHashtable are created on first request and held in weak
 * maps, so an entry can go once its connection is otherwise unreachable. The Dispatcher maps names
 * to Queue objects, and each Queue is handed to the pool at most once at a time and drains its
 * tasks in order, so tasks under one name never overlap.
 */
package com.caltarex.fc.impl;

import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.LongHashtable;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.event.FCCommandListener;
import com.caltarex.fc.event.FCEntryEvent;
import com.caltarex.fc.event.FCEntryListener;
import com.caltarex.fc.event.FCEvent;
import com.caltarex.fc.event.FCEventListener;
import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.util.MuxClientManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shared state of the client: name, tracer and pool, id sequences, the per-connection tables and
 * the dispatcher that delivers results and events on named queues.
 */
public class Utils {

  /**
   * Reported by getMajorVersion and getMinorVersion.
   */
  private static final int MAJOR_VERSION = 1;
  private static final int MINOR_VERSION = 0;

  private static String clientName;
  /**
   * Defaults that init replaces only when given non-null values.
   */
  private static Tracer tracer = TracerManager.getTracer();
  private static ThreadPool pool = new ThreadPool();

  // Sync ids are positive and async ids negative, so a reply's id tells which table holds it.
  private static long nextId = 0;
  private static long syncId = 0;
  private static long asyncId = 0;

  private static final Map<MuxConnection, MuxClientManager> managers = new WeakHashMap<MuxConnection, MuxClientManager>();
  private static final Map<MuxConnection, LongHashtable> asyncClients = new WeakHashMap<MuxConnection, LongHashtable>();

  public static final Dispatcher dispatcher = new Dispatcher();

  private Utils() {
  }

  /**
   * A null logger or pool keeps the current one; the name is set in every case, even to null.
   */
  public static void init(String name, Tracer logger, ThreadPool tp) {
    clientName = name;
    if (logger != null)
      tracer = logger;
    if (tp != null)
      pool = tp;
  }

  public static String getClientName() {
    return clientName;
  }

  public static Tracer getTracer() {
    return tracer;
  }

  public static int getMajorVersion() {
    return MAJOR_VERSION;
  }

  public static int getMinorVersion() {
    return MINOR_VERSION;
  }

  public static synchronized long getNextId() {
    // Wraps within int range. Example: at Integer.MAX_VALUE the increment gives MAX_VALUE + 1,
    // which exceeds it, so 1 is returned; 0 is never returned, and the int cast in executeEnum
    // keeps the value.
    if (++nextId > Integer.MAX_VALUE)
      nextId = 1;
    return nextId;
  }

  public static synchronized long getSyncNextId() {
    // Resets to 1 on reaching Long.MAX_VALUE, so that value is never returned and ids stay
    // positive.
    if (++syncId == Long.MAX_VALUE)
      syncId = 1;
    return syncId;
  }

  public static synchronized long getAsyncNextId() {
    // The mirror of getSyncNextId: counts down and resets to -1 before Long.MIN_VALUE, so async
    // ids stay negative.
    if (--asyncId == Long.MIN_VALUE)
      asyncId = -1;
    return asyncId;
  }

  public static boolean isSyncId(long id) {
    // 0 counts as async, but neither counter returns it.
    return id > 0;
  }

  public static MuxClientManager getMuxClientManager(MuxConnection connection) {
    synchronized (managers) {
      // Synchronized because WeakHashMap is not thread-safe; one manager exists per connection
      // while the connection is referenced.
      return managers.computeIfAbsent(connection, c -> new MuxClientManager());
    }
  }

  public static LongHashtable getAsyncClients(MuxConnection connection) {
    synchronized (asyncClients) {
      return asyncClients.computeIfAbsent(connection, c -> new LongHashtable());
    }
  }

  public static void dispatchCompleted(FCCommandListener listener, String queue, FastCache fc, FCCommand cmd) {
    // A null listener means no task is queued.
    if (listener != null)
      dispatcher.dispatch(queue, () -> listener.commandCompleted(fc, cmd));
  }

  public static void dispatchFailed(FCCommandListener listener, String queue, FastCache fc, FCCommand cmd, FCException e) {
    if (listener != null)
      dispatcher.dispatch(queue, () -> listener.commandFailed(fc, cmd, e));
  }

  public static void dispatchEntryEvent(FCEntryListener listener, String queue, FCEntryEvent event) {
    dispatcher.dispatch(queue, () -> listener.fcEntryEvent(event));
  }

  public static void dispatchFCEvent(FCEventListener listener, String queue, FCEvent event) {
    dispatcher.dispatch(queue, () -> listener.fcEvent(event));
  }

  /**
   * Named queues, each running its tasks one at a time, in order, on the pool. Users of a queue are
   * counted; the queue is dropped when the last one leaves.
   */
  public static class Dispatcher {
    /**
     * Guarded by synchronizing on the map itself.
     */
    private final Map<String, Queue> queues = new HashMap<String, Queue>();

    public void addUser(String name) {
      synchronized (queues) {
        queues.computeIfAbsent(name, n -> new Queue()).users++;
      }
    }

    public void removeUser(String name) {
      synchronized (queues) {
        Queue q = queues.get(name);
        // Example: two addUser calls then one removeUser leave the queue with one user; a second
        // removeUser drops it. A removeUser for an unknown name does nothing.
        if (q != null && --q.users <= 0)
          queues.remove(name);
      }
    }

    public void dispatch(String name, Runnable task) {
      Queue q;
      synchronized (queues) {
        // A queue created here has zero users; the task is added outside the map lock so a busy
        // queue does not block other names.
        q = queues.computeIfAbsent(name, n -> new Queue());
      }
      q.add(task);
    }
  }

  private static class Queue implements Runnable {
    private int users;
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    /**
     * True while the queue is scheduled on the pool or draining; read and written only under the
     * tasks lock.
     */
    private boolean running;

    private void add(Runnable task) {
      synchronized (tasks) {
        tasks.add(task);
        if (running)
          return;
        running = true;
      }
      // Called outside the lock, and only by the caller that switched running from false to true.
      pool.execute(this);
    }

    public void run() {
      while (true) {
        Runnable task;
        synchronized (tasks) {
          task = tasks.poll();
          if (task == null) {
            // Reset under the same lock as add, so a task added after this poll sees running false
            // and schedules a fresh run.
            running = false;
            return;
          }
        }
        try {
          task.run();
        } catch (Throwable t) {
          // A failing task is logged and the loop goes on with the next one.
          tracer.logErr("Exception in a listener", t);
        }
      }
    }
  }
}
