/*
 * Runs cache commands over one mux connection and keeps that connection alive by moving between a
 * master and a slave address. connect sends a hello with the stored client id, keeps the id the
 * server returns and, when the address reached is not the current master, swaps the two so that
 * server becomes master. muxData routes replies to FCCommandWrapper and entry messages to the
 * listener manager, and uses control messages to rewrite master and slave. When the current
 * connection closes, FCCommandWrapper is told, a disconnect event goes out and, unless disconnect
 * was called, a daemon thread retries master then slave every second. execute sends commands
 * asynchronously, except for enumerations, targeted commands and a missing connection, which run
 * synchronously on a dispatcher queue.
 */
package com.caltarex.fc.impl;

import alcatel.tess.hometop.gateways.tracer.Tracer;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.cmd.custo.TargetedCommand;
import com.caltarex.fc.event.FCCommandListener;
import com.caltarex.fc.event.FCConnectEvent;
import com.caltarex.fc.event.FCDisconnectEvent;
import com.caltarex.fc.event.FCEntryListener;
import com.caltarex.fc.event.FCEntryListenerCriteria;
import com.caltarex.fc.event.FCEventListener;
import com.caltarex.fc.event.FCMasterChangeEvent;
import com.caltarex.fc.impl.cmd.EnumNextCommand;
import com.caltarex.fc.impl.cmd.EnumStartCommand;
import com.caltarex.fc.impl.cmd.HelloCommand;
import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.MuxHeaderV0;

import java.util.Vector;

/**
 * The FastCache of one cache server, reached over one mux connection. When the connection is
 * lost, pending commands fail and the instance connects again, to the master or else to the slave.
 */
public class FastCacheImpl implements FastCache, MuxConnection.Handler {

  /**
   * Passed as the timeout to MuxConnection.connect on every connection attempt.
   */
  private static final int CONNECT_TIMEOUT = 5000;
  /**
   * Milliseconds, given to Thread.sleep, between failed rounds of the reconnect loop.
   */
  private static final long RECONNECT_DELAY = 1000;

  private String clientName;
  /**
   * The master given at construction; it never changes, even when master does, so getFCAddress and
   * the factory removal in disconnect always use this first address.
   */
  private FCAddress address;
  private FCAddress master;
  private FCAddress slave;
  private Tracer tracer;
  /**
   * Starts at 0 and is replaced by the id each successful hello returns, so a reconnect presents
   * the id the server gave before.
   */
  private int clientId = 0;
  /**
   * Volatile because muxClosed, isConnected and execute read it without the lock; only connect
   * sets it, and muxClosed clears it.
   */
  private volatile MuxConnection connection;
  /**
   * Set only by disconnect, and cleared again by a successful connect; while true, muxClosed
   * starts no reconnect thread and the reconnect loop stops.
   */
  private volatile boolean disconnected = false;
  private FCListenerManager listeners = new FCListenerManager(this);

  public FastCacheImpl(String clientName, FCAddress master, FCAddress slave, Tracer tracer) {
    this.clientName = clientName;
    this.address = master;
    this.master = master;
    this.slave = slave;
    this.tracer = tracer;
  }

  /**
   * Uses the current master, which control messages or a failover may have changed since
   * construction.
   */
  public boolean connect() {
    return connect(master);
  }

  /**
   * Opens a connection to the address and says hello on it. Connecting to the slave makes it the
   * master. Returns false on failure.
   */
  public synchronized boolean connect(FCAddress addr) {
    try {
      MuxConnection con = MuxConnection.connect(addr.getHost(), addr.getPort(), CONNECT_TIMEOUT, this);
      HelloCommand hello = new HelloCommand(clientName, clientId);
      // The hello runs on the new connection before it is stored in connection, so no other thread
      // sends on it first; a nonzero code closes it and leaves the old state untouched.
      if (executeSync(con, hello) != 0) {
        con.close();
        return false;
      }
      clientId = hello.getClientId();
      // Example: with master A and slave B, a successful connect(B) leaves master B and slave A.
      if (!addr.equals(master)) {
        slave = master;
        master = addr;
      }
      connection = con;
      disconnected = false;
      return true;
    } catch (Exception e) {
      // Any exception, from the mux connect or the hello, only yields false; master, slave and
      // connection stay as they were.
      return false;
    }
  }

  /**
   * Returns 0 on success or an FCException code; a null connection gives EXC_CONNECTION without
   * building a wrapper.
   */
  public static int executeSync(MuxConnection connection, FCCommand command) {
    if (connection == null)
      return FCException.EXC_CONNECTION;
    return new FCCommandWrapper(connection, command, null, null).runSync();
  }

  public static int executeAsync(MuxConnection connection, FCCommand command, FCCommandListener listener, String sessionId) {
    return new FCCommandWrapper(connection, command, listener, sessionId).runAsync();
  }

  /* ---- MuxConnection.Handler ---- */

  public void muxData(MuxConnection con, MuxHeaderV0 header, byte[] data, int offset, int length) {
    // The header flags choose the route; flags other than these three are dropped.
    switch (header.getFlags()) {
    case FCCommandSerializer.CLIENT_REPLY:
      FCCommandWrapper.notify(this, con, header, data, offset, length);
      break;
    case FCCommandSerializer.LISTEN_MSG:
      listeners.entryEvent((int) header.getSessionId(), header.getChannelId(), data, offset, length);
      break;
    case FCCommandSerializer.CONTROL_MSG:
      // Element 0 is a new master and element 1 a new slave, either possibly null. The lock keeps
      // this update from interleaving with connect. Example: master A, slave B and a message (C,
      // null) leave master C, slave A.
      FCAddress[] addr = FCCommandSerializer.parseAddressingMessage(data, offset, length);
      synchronized (this) {
        if (addr[0] != null && !addr[0].equals(master)) {
          slave = master;
          master = addr[0];
        }
        if (addr[1] != null)
          slave = addr[1];
      }
      break;
    }
  }

  public void muxClosed(MuxConnection con) {
    // A close of a connection that is no longer the current one, such as an older or replaced one,
    // is ignored.
    if (con != connection)
      return;
    // Cleared before anything else so isConnected turns false and execute takes the queued path at
    // once.
    connection = null;
    FCCommandWrapper.muxClosed(this, con, false);
    listeners.fcEvent(new FCDisconnectEvent(this, !disconnected, true, "Connection lost with " + master));
    // After disconnect the event still goes out, but no reconnect is attempted.
    if (disconnected)
      return;
    // A daemon thread, so a reconnect loop alone does not keep the JVM running.
    Thread t = new Thread(this::reconnect, "FastCacheImpl-reconnect");
    t.setDaemon(true);
    t.start();
  }

  private void reconnect() {
    while (!disconnected) {
      // Kept aside because a successful connect to the slave swaps master, and the change event
      // must report both the old and the new master.
      FCAddress oldMaster = master;
      if (connect(oldMaster)) {
        listeners.fcEvent(new FCConnectEvent(this, true, "Connected to " + oldMaster));
        return;
      }
      // Read without the lock; a control message may have changed it since the master attempt.
      if (slave != null && connect(slave)) {
        listeners.fcEvent(new FCMasterChangeEvent(this, oldMaster, master, "Connected to " + master));
        return;
      }
      try {
        Thread.sleep(RECONNECT_DELAY);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /* ---- FastCache ---- */

  public String getImplementation() {
    return "FastCache";
  }

  public int getMajorVersion() {
    return Utils.getMajorVersion();
  }

  public int getMinorVersion() {
    return Utils.getMinorVersion();
  }

  public String getClientName() {
    return clientName;
  }

  public FCAddress getFCAddress() {
    return address;
  }

  /**
   * Holds only this instance.
   */
  public Vector getFCInstances() {
    Vector ret = new Vector();
    ret.add(this);
    return ret;
  }

  public Vector<Integer> getDistributedTableIds() {
    return new Vector<Integer>();
  }

  public boolean isConnected() {
    MuxConnection con = connection;
    // True only when a connection exists and reports itself opened.
    return con != null && con.isOpened();
  }

  public void disconnect() {
    // Set before closing so the resulting muxClosed sees it and starts no reconnect.
    disconnected = true;
    MuxConnection con = connection;
    if (con != null)
      con.close();
    FastCacheFactoryImpl.removeFastCache(address);
  }

  public int addFCEntryListener(String name, FCEntryListener listener, FCEntryListenerCriteria criteria) throws FCException {
    // The single criteria is wrapped in a one-element array so both add methods share one path.
    return listeners.addFCTableListener(connection, name, listener, new FCEntryListenerCriteria[] { criteria });
  }

  public int addFCTableListener(String name, FCEntryListener listener, FCEntryListenerCriteria[] criteria) throws FCException {
    return listeners.addFCTableListener(connection, name, listener, criteria);
  }

  public int addFCEventListener(String name, FCEventListener listener) {
    return listeners.addFCEventListener(name, listener);
  }

  public void removeFCEntryListener(int id) {
    listeners.removeFCTableListener(id);
  }

  public void removeFCTableListener(int id) {
    listeners.removeFCTableListener(id);
  }

  public void removeFCEventListener(int id) {
    listeners.removeFCEventListener(id);
  }

  public void execute(FCCommand command, FCCommandListener listener) {
    execute(command, listener, null);
  }

  public void execute(FCCommand command, FCCommandListener listener, String threadPoolName) {
    MuxConnection con = connection;
    // The blocking path runs on the dispatcher queue named threadPoolName and delivers the outcome
    // to the listener on that same queue, keeping results ordered with other tasks of the queue.
    if (con == null || command instanceof EnumCommand || command instanceof TargetedCommand) {
      // Run as a sync command on the queue, which then delivers the result.
      Utils.dispatcher.dispatch(threadPoolName, () -> {
        try {
          execute(command);
          Utils.dispatchCompleted(listener, threadPoolName, this, command);
        } catch (FCException e) {
          Utils.dispatchFailed(listener, threadPoolName, this, command, e);
        }
      });
      return;
    }
    int exc = executeAsync(con, command, listener, threadPoolName);
    // A nonzero code from the async start is reported as a failure on the queue.
    if (exc != 0)
      Utils.dispatchFailed(listener, threadPoolName, this, command, new FCException(exc));
  }

  /**
   * The name is ignored; the command runs like execute(command).
   */
  public boolean execute(FCCommand command, String name) throws FCException {
    return execute(command);
  }

  public boolean execute(FCCommand command) throws FCException {
    if (command instanceof EnumCommand)
      return executeEnum((EnumCommand) command);
    if (command instanceof TargetedCommand && ((TargetedCommand) command).getTarget() == TargetedCommand.TARGET_SLAVE)
      return executeOnSlave(command);
    // A null connection fails here with EXC_CONNECTION through check.
    check(executeSync(connection, command));
    return command.hasCompleted();
  }

  private boolean executeOnSlave(FCCommand command) throws FCException {
    // A temporary instance whose master is the slave and which has no slave of its own; it is
    // closed in finally. Its disconnected flag is set first so the close starts no reconnect.
    FastCacheImpl other = slave == null ? null : new FastCacheImpl(clientName, slave, null, tracer);
    if (other == null || !other.connect())
      throw new FCException(FCException.EXC_CONNECTION);
    try {
      return other.execute(command);
    } finally {
      other.disconnected = true;
      other.connection.close();
    }
  }

  /**
   * The first run starts the enumeration on the server and sets its list on the command; each run
   * then loads the next page that the load size asks for (0 loads nothing, -1 all the rest).
   */
  private boolean executeEnum(EnumCommand command) throws FCException {
    EnumCommandListImpl list = (EnumCommandListImpl) command.getList();
    if (list == null) {
      // The list id comes from getNextId, and the list keeps the current connection so later pages
      // go to the connection that started the enumeration.
      list = new EnumCommandListImpl(command, (int) Utils.getNextId(), connection);
      EnumStartCommand start = new EnumStartCommand(command, list);
      check(executeSync(connection, start));
      // If the start did not complete, the list is not set on the command, so the next call starts
      // the enumeration again.
      if (!start.hasCompleted())
        return false;
      command.setList(list);
    }
    // Example: size 7, 3 loaded and a load size of 4 send one next command; once all are loaded,
    // or with a load size of 0, nothing is sent, but the command is still marked completed.
    if (command.getLoadSize() != 0 && list.loaded() < list.size())
      check(executeSync(list.getMuxConnection(), new EnumNextCommand(command, list)));
    command.setCompleted(true);
    return true;
  }

  private static void check(int code) throws FCException {
    if (code != 0)
      throw new FCException(code);
  }

  public String toString() {
    return "FastCacheImpl[" + clientName + ", master=" + master + ", slave=" + slave + ", connected=" + isConnected() + "]";
  }
}
