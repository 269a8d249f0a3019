/*
 * Drives the command API of FastCacheFactoryImpl end to end against a server on port 21000, using
 * one default FastCache shared by all tests. A system property selects the implementation before
 * the factory is looked up and initialised. Each test uses its own table id so data on the shared
 * connection do not collide. Synchronous execute returns whether the command found or changed its
 * target. Asynchronous execute reports through an FCCommandListener, and entry events reach a
 * table listener.
 */
package com.caltarex.fc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FCRelativeTimer;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.FastCacheFactory;
import com.caltarex.fc.cmd.ClearCommand;
import com.caltarex.fc.cmd.CreateCommand;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.cmd.GetCommand;
import com.caltarex.fc.cmd.LockCommand;
import com.caltarex.fc.cmd.RemoveCommand;
import com.caltarex.fc.cmd.SizeCommand;
import com.caltarex.fc.cmd.TouchCommand;
import com.caltarex.fc.cmd.UnLockCommand;
import com.caltarex.fc.cmd.UpdateCommand;
import com.caltarex.fc.cmd.custo.BackupCommand;
import com.caltarex.fc.cmd.custo.StateCommand;
import com.caltarex.fc.cmd.custo.TargetedCommand;
import com.caltarex.fc.event.FCCommandListener;
import com.caltarex.fc.event.FCEntryCreateEvent;
import com.caltarex.fc.event.FCEntryEvent;
import com.caltarex.fc.event.FCEntryExpireEvent;
import com.caltarex.fc.event.FCEntryListenerCriteria;
import com.caltarex.fc.event.FCEntryRemoveEvent;
import com.caltarex.fc.event.FCEntryTimerEvent;

import com.caltarex.mux.MuxConnection;

import fcserver.TestServers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J1: the command API through FastCacheFactoryImpl, against the stand-in server. */
public class FastCacheApiTest {

  private static FastCache fc;

  @BeforeClass
  public static void connect() throws Exception {
    TestServers.start(21000);
    // The property must be set before getInstance, which picks the implementation class under this
    // name.
    System.setProperty(FastCacheFactory.IMPLEMENTATION_PROP_PREFIX + "FastCache", FastCacheFactoryImpl.class.getName());
    FastCacheFactory factory = FastCacheFactory.getInstance("FastCache");
    factory.init("FastCacheApiTest", null, null);
    fc = factory.getDefaultFastCache();
    assertTrue(fc.isConnected());
    // The default connection is the same object the factory returns for the server address, so no
    // second connection is opened.
    assertSame(fc, factory.getFastCache(new FCAddress("127.0.0.1", 21000)));
  }

  private static byte[] b(String s) {
    return s.getBytes();
  }

  @Test
  public void entryCommands() throws FCException {
    assertTrue(fc.execute(new CreateCommand(1, b("k"), b("v1"), null, false, null)));
    // A second plain create fails; a forced create also returns false but still overwrites, as the
    // get reading v2 shows.
    assertFalse(fc.execute(new CreateCommand(1, b("k"), b("v2"), null, false, null)));
    assertFalse(fc.execute(new CreateCommand(1, b("k"), b("v2"), null, true, null)));

    GetCommand get = new GetCommand(1, b("k"), GetCommand.GET_ALL, null);
    assertTrue(fc.execute(get));
    assertEquals("v2", new String(get.getValue()));
    // An entry created without a timer reads back with a null timer.
    assertNull(get.getFCTimer());

    // UPDATE_ALL replaces value and timer together, so both the new value and the 60000 ms period
    // read back.
    assertTrue(fc.execute(new UpdateCommand(1, b("k"), b("v3"), new FCRelativeTimer(60000, 1, true, true), UpdateCommand.UPDATE_ALL, null)));
    get.reset();
    fc.execute(get);
    assertEquals("v3", new String(get.getValue()));
    assertEquals(60000, ((FCRelativeTimer) get.getFCTimer()).getPeriod());
    assertTrue(fc.execute(new TouchCommand(1, b("k"), null)));

    assertTrue(fc.execute(new LockCommand(1, b("k"), 0, 0, null)));
    // A second lock on a held key fails, and so does unlocking a key that is not locked.
    assertFalse(fc.execute(new LockCommand(1, b("k"), 0, 0, null)));
    assertTrue(fc.execute(new UnLockCommand(1, b("k"), null)));
    assertFalse(fc.execute(new UnLockCommand(1, b("k"), null)));

    SizeCommand size = new SizeCommand(1, b("k"), null);
    fc.execute(size);
    assertEquals(1, size.getSize());
    assertTrue(fc.execute(new RemoveCommand(1, b("k"), null)));
    // Once the entry is removed, a second remove, a get and an update all return false.
    assertFalse(fc.execute(new RemoveCommand(1, b("k"), null)));
    assertFalse(fc.execute(new GetCommand(1, b("k"), 1, null)));
    assertFalse(fc.execute(new UpdateCommand(1, b("k"), b("v"), null, UpdateCommand.UPDATE_VALUE, null)));

    for (int i = 0; i < 3; i++)
      fc.execute(new CreateCommand(1, b("c" + i), null, null, false, null));
    // The only "c" keys in table 1 are the three just created, so clearing by that pattern reports
    // a size of 3.
    ClearCommand clear = new ClearCommand(1, b("c"), null);
    assertTrue(fc.execute(clear));
    assertEquals(3, clear.getSize());
  }

  @Test
  public void enumerationInPages() throws FCException {
    for (int i = 0; i < 5; i++)
      fc.execute(new CreateCommand(2, b("e" + i), b("value" + i), null, false, null));
    fc.execute(new CreateCommand(2, b("other"), null, null, false, null));
    // Pattern "e" matches 5 of the 6 keys; with a load size of 2, size() gives all matches while
    // each execute loads one more page, 2 then 4, and setLoadSize(-1) loads the rest.
    EnumCommand cmd = new EnumCommand(2, b("e"), EnumCommand.GET_VALUE, 2, null);
    assertTrue(fc.execute(cmd));
    EnumCommand.List list = cmd.getList();
    assertEquals(5, list.size());
    assertEquals(2, list.loaded());
    fc.execute(cmd);
    assertEquals(4, list.loaded());
    cmd.setLoadSize(-1);
    fc.execute(cmd);
    assertEquals(5, list.loaded());
    assertEquals("e4", new String(list.getKey(4)));
    assertEquals("value4", new String(list.getValue(4)));
    list.close();

    // Without a pattern all 6 keys of table 2 are listed, and GET_NONE leaves every value null.
    EnumCommand keysOnly = new EnumCommand(2, null, EnumCommand.GET_NONE, -1, null);
    fc.execute(keysOnly);
    assertEquals(6, keysOnly.getList().loaded());
    assertNull(keysOnly.getList().getValue(0));
  }

  /** A listener that puts each completed command, or the exception of a failed one, in results. */
  static FCCommandListener into(BlockingQueue<Object> results) {
    return new FCCommandListener() {
      public void commandCompleted(FastCache source, FCCommand command) {
        results.add(command);
      }

      public void commandFailed(FastCache source, FCCommand command, FCException exception) {
        results.add(exception);
      }
    };
  }

  @Test
  public void asyncCommandOnNamedQueue() throws Exception {
    BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    FCCommandListener listener = into(results);
    CreateCommand create = new CreateCommand(3, b("async"), b("v"), null, false, null);
    // The command runs on the queue named "queue", and the listener receives the very same command
    // object; the get below uses the overload without a queue.
    fc.execute(create, listener, "queue");
    assertSame(create, results.poll(5, TimeUnit.SECONDS));
    assertTrue(create.hasCompleted());
    GetCommand get = new GetCommand(3, b("async"), 1, null);
    fc.execute(get, listener);
    assertSame(get, results.poll(5, TimeUnit.SECONDS));
    assertEquals("v", new String(get.getValue()));
  }

  @Test
  public void asyncCommandThatCannotBeSentFails() throws Exception {
    // The connection is closed before use, so executeAsync returns EXC_CONNECTION at once and
    // leaves no pending async client registered on it.
    MuxConnection closed = MuxConnection.connect("127.0.0.1", 21000, 1000, new FastCacheImpl("closed", null, null, null));
    closed.close();
    BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    assertEquals(FCException.EXC_CONNECTION, FastCacheImpl.executeAsync(closed, new CreateCommand(3, b("unsent"), b("v"), null, false, null), into(results), null));
    assertTrue(Utils.getAsyncClients(closed).isEmpty());
  }

  @Test
  public void tableListenerSeesEntriesAndTimers() throws Exception {
    BlockingQueue<FCEntryEvent> events = new LinkedBlockingQueue<>();
    FCEntryListenerCriteria crit = new FCEntryListenerCriteria(4, b("L"),
        FCEntryCreateEvent.TYPE | FCEntryRemoveEvent.TYPE | FCEntryTimerEvent.TYPE | FCEntryExpireEvent.TYPE_ALL,
        FCEntryListenerCriteria.GET_ALL);
    int id = fc.addFCTableListener("listener", events::add, new FCEntryListenerCriteria[] { crit });
    // "other" does not start with "L", so the first event seen must belong to L1.
    fc.execute(new CreateCommand(4, b("other"), null, null, false, null));
    fc.execute(new CreateCommand(4, b("L1"), b("v"), null, false, null));
    FCEntryEvent e = events.poll(5, TimeUnit.SECONDS);
    assertTrue(e instanceof FCEntryCreateEvent);
    assertEquals("L1", new String(e.getKey()));
    assertEquals("v", new String(e.getValue()));
    fc.execute(new RemoveCommand(4, b("L1"), null));
    assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof FCEntryRemoveEvent);

    // A 1000 ms timer with 2 iterations that destroys on expiry gives, after the create event is
    // drained, one timer event and then a destroy expiry; the 1500 ms bound measured from the
    // create leaves slack around the second period.
    fc.execute(new CreateCommand(4, b("L2"), null, new FCRelativeTimer(1000, 2, true, true), false, null));
    events.poll(5, TimeUnit.SECONDS);
    long start = System.currentTimeMillis();
    assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof FCEntryTimerEvent);
    e = events.poll(5, TimeUnit.SECONDS);
    assertEquals(FCEntryExpireEvent.TYPE_DESTROY, e.getType());
    assertTrue(System.currentTimeMillis() - start >= 1500);
    assertFalse(fc.execute(new GetCommand(4, b("L2"), 0, null)));

    // After the listener is removed, a matching create must produce no event within 500 ms.
    fc.removeFCTableListener(id);
    fc.execute(new CreateCommand(4, b("L3"), null, null, false, null));
    assertNull(events.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void stateAndBackupPeriod() throws FCException {
    // The forced create ensures table 5 holds an entry whether or not it existed, so the entry
    // count is at least 1.
    fc.execute(new CreateCommand(5, b("s"), b("12345"), null, true, null));
    StateCommand state = new StateCommand(TargetedCommand.TARGET_MASTER, null);
    assertTrue(fc.execute(state));
    // The shared handle is expected to be the only client of the server.
    assertEquals(1, state.getState().getClients());
    assertTrue(state.getState().getEntries() >= 1);
    BackupCommand backup = new BackupCommand(TargetedCommand.TARGET_MASTER, 30, null);
    fc.execute(backup);
    // A period of 0 reports the previous period, 30, set by the backup before it.
    BackupCommand again = new BackupCommand(TargetedCommand.TARGET_MASTER, 0, null);
    fc.execute(again);
    assertEquals(30, again.getOldPeriod());
  }
}
