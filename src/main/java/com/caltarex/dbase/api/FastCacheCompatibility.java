/*
 * Bridges an older FastCache compatibility API onto the FC cache library. init loads a factory
 * class named in environment.properties (defaulting to FastCacheFactoryImpl), initializes it once
 * under a class lock, and stores the default cache in a static field that every other method uses,
 * so init must run before them. Static helpers convert timers, exceptions, stats and event masks
 * between the two APIs. activateListener registers a Listener on that shared cache for both entry
 * and connection events. The listener queues converted entries for a consumer that reads them
 * through getNextEntry, and it marks itself dead on disconnect, master change or queue overflow.
 */
package com.caltarex.dbase.api;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.fc.FCAbsoluteTimer;
import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FCRelativeTimer;
import com.caltarex.fc.FCTimer;
import com.caltarex.fc.FastCacheFactory;
import com.caltarex.fc.cmd.custo.StateCommand;
import com.caltarex.fc.event.FCDisconnectEvent;
import com.caltarex.fc.event.FCEntryCreateEvent;
import com.caltarex.fc.event.FCEntryEvent;
import com.caltarex.fc.event.FCEntryExpireEvent;
import com.caltarex.fc.event.FCEntryListDoneEvent;
import com.caltarex.fc.event.FCEntryListEvent;
import com.caltarex.fc.event.FCEntryListener;
import com.caltarex.fc.event.FCEntryListenerCriteria;
import com.caltarex.fc.event.FCEntryRemoveEvent;
import com.caltarex.fc.event.FCEntryTimerEvent;
import com.caltarex.fc.event.FCEntryUpdateEvent;
import com.caltarex.fc.event.FCEvent;
import com.caltarex.fc.event.FCEventListener;
import com.caltarex.fc.event.FCMasterChangeEvent;
import com.caltarex.fc.impl.DistributedFastCacheImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class FastCacheCompatibility implements FCConstants {
  /**
   * Set last in init, and volatile so that the unsynchronized first check in init sees a completed
   * setup.
   */
  private static volatile boolean ready = false;
  private static com.caltarex.fc.FastCache fc = null;
  /**
   * Replaced by the cache's own list in init only when the factory reports it is distributed;
   * otherwise it stays empty.
   */
  private static Vector<Integer> distributedTableIds = new Vector<Integer>();
  private static final String ENVIRONMENT_FILE = "environment.properties";
  private static final String FCDB_IMPLEMENT_CLASS = "environment.FCDBIMPLEMENT";
  private static final String DEFAULT_IMPLEMENT_CLASS = "com.caltarex.fc.impl.FastCacheFactoryImpl";

  private FastCacheCompatibility() {
  }

  public static Vector<Integer> getDistributedTableIds() {
    return distributedTableIds;
  }

  /**
   * Double-checked initialization: repeated calls return at once. A failure of any kind leaves
   * ready false so a later call can retry, and it is reported as FC_ADDRESS wrapping the cause.
   */
  public static void init(String name) throws FastCacheException {
    if (ready) {
      return;
    }
    synchronized (FastCacheCompatibility.class) {
      if (ready) {
        return;
      }
      FastCacheFactory factory = null;
      try {
        Config config = new Config(ENVIRONMENT_FILE);
        String impl = (config.containsKey(FCDB_IMPLEMENT_CLASS)) ? config.getString(FCDB_IMPLEMENT_CLASS) : DEFAULT_IMPLEMENT_CLASS;
        // The class must be a FastCacheFactory with a public no-argument constructor; otherwise
        // the throwable is caught below.
        factory = (FastCacheFactory) Class.forName(impl).newInstance();
        factory.init(name, null, null);
      } catch (Throwable t) {
        ready = false;
        fc = null;
        throw new FastCacheException(FC_ADDRESS, t);
      }
      // The cache is taken from the factory registered under "FastCache", not from the local
      // factory object.
      fc = FastCacheFactory.getInstance("FastCache").getDefaultFastCache();
      if (factory.isDistributed()) {
        distributedTableIds = fc.getDistributedTableIds();
      }
      ready = true;
    }
  }

  public static void init() throws FastCacheException {
    init("FastCacheCompatibility");
  }

  public static Vector getFCAddress() {
    Vector vector = new Vector();
    vector.add(fc.getFCAddress().toString());
    return vector;
  }

  public static Vector getFCInstances() {
    return fc.getFCInstances();
  }

  /**
   * Converts a compatibility timer, whose duration is in seconds, to an FC timer in milliseconds;
   * for example, a relative 30-second timer becomes a period of 30000 ms. Null maps to null.
   */
  public static FCTimer getFCTimer(FastCacheTimer fastCacheTimer) {
    if (fastCacheTimer == null) {
      return null;
    }
    if (fastCacheTimer.isAbsolute()) {
      return new FCAbsoluteTimer(fastCacheTimer.getDuration() * 1000L, fastCacheTimer.willDestroy());
    }
    return new FCRelativeTimer(fastCacheTimer.getDuration() * 1000L, fastCacheTimer.getNumberOfExpirations(), fastCacheTimer.willDestroy(),
        fastCacheTimer.isRestartedOnUpdate());
  }

  /**
   * Reverse conversion, with milliseconds divided down to whole seconds. For example, a relative
   * timer with a period of 30000 ms, 3 iterations, destroy on expire and no restart on update
   * gives duration 30 and flags FC_TIMACTIVE|FC_DESTROY|FC_NO_RESTART|3.
   */
  public static FastCacheTimer getTimerObject(FCTimer fcTimer) {
    if (fcTimer == null) {
      return null;
    }
    int flags = FastCacheTimer.FC_TIMACTIVE;
    if (fcTimer.destroyOnExpire()) {
      flags = flags | FastCacheTimer.FC_DESTROY;
    }
    if (fcTimer.getType() == FCAbsoluteTimer.TYPE) {
      FCAbsoluteTimer absoluteTimer = (FCAbsoluteTimer) fcTimer;
      return new FastCacheTimer((int) (absoluteTimer.getExpirationDate() / 1000), flags | FastCacheTimer.FC_ABSOLUTE | 1,
          (int) (fcTimer.getTimeToNextEvent() / 1000));
    }
    FCRelativeTimer relativeTimer = (FCRelativeTimer) fcTimer;
    if (!relativeTimer.restartOnUpdate()) {
      flags |= FastCacheTimer.FC_NO_RESTART;
    }
    // Only the low 16 bits of the iteration count fit in the flags; higher bits are dropped.
    flags |= (relativeTimer.getIterations() & FastCacheTimer.FC_TIMCOUNT_MASK);
    return new FastCacheTimer((int) (relativeTimer.getPeriod() / 1000), flags, (int) (fcTimer.getTimeToNextEvent() / 1000));
  }

  /**
   * Runs the command on the shared cache; FC failures are translated by getFastCacheException.
   */
  public static boolean execute(FCCommand command) throws FastCacheException {
    try {
      return fc.execute(command);
    } catch (FCException e) {
      throw getFastCacheException(e);
    }
  }

  public static boolean execute(FCCommand command, String address) throws FastCacheException {
    try {
      return fc.execute(command, address);
    } catch (FCException e) {
      throw getFastCacheException(e);
    }
  }

  /**
   * Five FC codes map to fixed compatibility codes. Any other code is passed through as is, and
   * the cause is kept only when the code is positive.
   */
  public static FastCacheException getFastCacheException(FCException e) {
    switch (e.getCode()) {
      case FCException.EXC_CONNECTION:
        return new FastCacheException(FC_SOCKERR);
      case FCException.EXC_INVALID_TABLE:
        return new FastCacheException(FC_TABLEID);
      case FCException.EXC_INVALID_KEY:
        return new FastCacheException(FC_NOTFOUND);
      case FCException.EXC_UNSUPPORTED_CMD:
        return new FastCacheException(FC_UNKCMD);
      case FCException.EXC_READ_ONLY:
        return new FastCacheException(FC_RDONLY);
    }
    // A positive code has no text of its own, so it takes the FC exception's message and cause.
    return e.getCode() > 0 ? new FastCacheException(e.getCode(), e) : new FastCacheException(e.getCode());
  }

  public static FastCache.Stats getStats(FastCache fc, StateCommand.State st) {
    // The byte count is narrowed to int.
    return fc.newStats(st.getClients(), st.getEntries(), st.getBuffers(), (int) st.getBytes());
  }

  /**
   * Converts a compatibility API events mask (FC_*_EVT) into an FC entry listener mask.
   */
  public static int getAPIEvents(int mask) {
    // Example: FC_CREATE_EVT|FC_REMOVE_EVT yields FCEntryCreateEvent.TYPE |
    // FCEntryRemoveEvent.TYPE | FCEntryExpireEvent.TYPE_DESTROY, because a destroying expiry
    // counts as a removal and a non-destroying one as a timer event.
    int newevents = 0;
    if ((mask & FC_CREATE_EVT) != 0) {
      newevents |= FCEntryCreateEvent.TYPE;
    }
    if ((mask & FC_UPDATE_EVT) != 0) {
      newevents |= FCEntryUpdateEvent.TYPE;
    }
    if ((mask & FC_REMOVE_EVT) != 0) {
      newevents |= FCEntryRemoveEvent.TYPE | FCEntryExpireEvent.TYPE_DESTROY;
    }
    if ((mask & FC_TIMER_EVT) != 0) {
      newevents |= FCEntryTimerEvent.TYPE | FCEntryExpireEvent.TYPE_NO_DESTROY;
    }
    if ((mask & FC_LIST_EVT) != 0) {
      newevents |= FCEntryListEvent.TYPE;
    }
    return newevents;
  }

  /**
   * A list event becomes FC_LISTDONE_EVT for a list end and FC_LIST_EVT otherwise. Unmapped events
   * give -1.
   */
  public static int getOldEvent(int event, boolean get_list_end) {
    // Inverse of getAPIEvents for a single event type; both expiry kinds fold back into the
    // removal or timer code.
    switch (event) {
      case FCEntryCreateEvent.TYPE:
        return FC_CREATE_EVT;
      case FCEntryUpdateEvent.TYPE:
        return FC_UPDATE_EVT;
      case FCEntryRemoveEvent.TYPE:
      case FCEntryExpireEvent.TYPE_DESTROY:
        return FC_REMOVE_EVT;
      case FCEntryTimerEvent.TYPE:
      case FCEntryExpireEvent.TYPE_NO_DESTROY:
        return FC_TIMER_EVT;
      case FCEntryListEvent.TYPE:
        return get_list_end ? FC_LISTDONE_EVT : FC_LIST_EVT;
    }
    return -1;
  }

  public static Listener activateListener(FastCache fc, List criteria, boolean isGetListDone) {
    return activateListener(true, fc, criteria, isGetListDone);
  }

  /**
   * The criteria list must hold only FCEntryListenerCriteria, or the cast throws. Registration
   * goes on the static shared cache, while the fc argument only names the listener and builds its
   * entries. If either registration fails, the listener is closed and null is returned.
   */
  public static Listener activateListener(boolean isLocalEvent, FastCache fc, List criteria, boolean isGetListDone) {
    FCEntryListenerCriteria critArray[] = new FCEntryListenerCriteria[criteria.size()];
    // transformation
    for (int i = 0; i < critArray.length; i++) {
      critArray[i] = (FCEntryListenerCriteria) criteria.get(i);
    }
    Listener listener = new Listener(fc, isGetListDone);
    try {
      String name = "FastCacheCompatibility.Listener#" + fc.getId();
      listener.eventListenerId = FastCacheCompatibility.fc.addFCEventListener(name, listener);
      // Only the distributed implementation accepts the isLocalEvent flag.
      if (FastCacheCompatibility.fc instanceof DistributedFastCacheImpl) {
        listener.entryListenerId = ((DistributedFastCacheImpl) FastCacheCompatibility.fc).addFCTableListener(isLocalEvent, name, listener,
            critArray);
      } else {
        listener.entryListenerId = FastCacheCompatibility.fc.addFCTableListener(name, listener, critArray);
      }
    } catch (FCException e) {
      e.printStackTrace();
      listener.close();
      listener = null;
    }
    return listener;
  }

  /**
   * Producer–consumer queue: FC callback threads add entries and a consumer takes them with
   * getNextEntry, all under the events monitor.
   */
  static public class Listener implements FCEntryListener, FCEventListener {
    protected List events;
    protected boolean getListDone;
    protected FastCache fCache;
    public int entryListenerId;
    public int eventListenerId;
    /**
     * Set on disconnect, master change or overflow; once it is set, no further entries are queued.
     */
    protected boolean dead;

    protected Listener(FastCache fc, boolean getListDone) {
      this.events = new LinkedList();
      this.dead = false;
      this.fCache = fc;
      this.getListDone = getListDone;
    }

    /**
     * Takes the oldest queued entry, blocking while the queue is empty. FC_SOCKERR is thrown when
     * the listener is dead with nothing queued, after an empty wake-up, or when the owning cache
     * no longer points at this listener. FC_UNEXPECTED is thrown when the queue is over
     * FC_LISTENER_EVENTS_MAXSIZE or the listener is dead with entries left. An interrupt returns
     * null.
     */
    protected FastCache.Entry getNextEntry() throws FastCacheException {
      synchronized (events) {
        try {
          if (events.size() == 0) {
            if (dead) {
              throw new FastCacheException(FC_SOCKERR);
            }
            // Waits only once. A wake-up with an empty queue throws FC_SOCKERR instead of waiting again.
            events.wait();
          }
          if (events.size() == 0) {
            throw new FastCacheException(FC_SOCKERR);
          }
          if (fCache == null || fCache.getListener() != this) {
            throw new FastCacheException(FC_SOCKERR);
          }
          if (events.size() > FC_LISTENER_EVENTS_MAXSIZE || dead) {
            throw new FastCacheException(FC_UNEXPECTED);
          }
          // List-done entries are returned only when getListDone was requested.
          // Otherwise they are skipped by recursing.
          FastCache.Entry fce = (FastCache.Entry) events.remove(0);
          if (fce.getEvent() != FC_LISTDONE_EVT) {
            return fce;
          }
          if (getListDone) {
            return fce;
          }
          return getNextEntry();
        } catch (InterruptedException e) {
          return null;
        }
      }
    }

    /**
     * Converts each FC entry event into a compatibility entry: an empty value becomes null, the
     * type is mapped by getOldEvent, and the entry is queued for getNextEntry.
     */
    public void fcEntryEvent(FCEntryEvent event) {
      if (fCache == null || dead) {
        return;
      }
      // transform event
      byte[] value = event.getValue();
      if (value != null && value.length == 0) {
        value = null;
      }
      int evt = getOldEvent(event.getType(), event instanceof FCEntryListDoneEvent);
      int tableid = event.getTableId();
      // A table id of -1 is reported as FC_NOTABLE_ID.
      if (tableid == -1) {
        tableid = FC_NOTABLE_ID;
      }
      FastCache.Entry entry = fCache.newEntry(tableid, evt, 0, event.getKey(), value);
      synchronized (events) {
        // Once the queue grows past FC_LISTENER_EVENTS_MAXSIZE, the listener is killed and
        // unregistered instead of growing further.
        if (events.size() > FC_LISTENER_EVENTS_MAXSIZE && !dead) {
          fCache = null;
          dead = true;
          close();
        } else {
          events.add(entry);
        }
        // Wakes a waiting consumer in both branches, so it sees either the new entry or the dead
        // state.
        events.notify();
      }
    }

    /**
     * Other event types are ignored; disconnect and master change end the listener.
     */
    public void fcEvent(FCEvent event) {
      if (event instanceof FCDisconnectEvent || event instanceof FCMasterChangeEvent) {
        synchronized (events) {
          dead = true;
          close();
          events.notify();
        }
      }
    }

    /**
     * Unregisters both listener ids from the shared static cache and drops any queued entries.
     */
    public void close() {
      fc.removeFCTableListener(entryListenerId);
      fc.removeFCEventListener(eventListenerId);
      events.clear();
    }
  }

}
