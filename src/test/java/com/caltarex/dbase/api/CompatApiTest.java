/*
 * Exercises the compatibility FastCache handle against a server started through
 * TestServers.start(21000). Each test uses its own table id, from 1 to 6, so tests do not see each
 * other's entries. The tests drive real call sequences and check both results and the error codes
 * that failing calls carry, through the fails helper.
 */
package com.caltarex.dbase.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fcserver.TestServers;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J2: the compatibility FastCache, against the stand-in server. */
public class CompatApiTest {

  private static FastCache handle;

  @BeforeClass
  public static void connect() throws Exception {
    TestServers.start(21000);
    // One handle shared by every test in the class.
    handle = new FastCache("CompatApiTest");
  }

  private static byte[] b(String s) {
    // Uses the platform default charset, matching the new String decoding in the assertions.
    return s.getBytes();
  }

  /**
   * Passes only when the action throws a FastCacheException with this code; if the action returns,
   * fail throws an AssertionError, which the catch does not take.
   */
  private static void fails(int code, Action a) throws Exception {
    try {
      a.run();
      fail("no error");
    } catch (FastCacheException e) {
      assertEquals(code, e.getCode());
    }
  }

  interface Action {
    void run() throws Exception;
  }

  @Test
  public void putGetUpdateRemove() throws Exception {
    handle.put(1, b("k"), b("v"), 0);
    // A second put of an existing key is rejected with -6.
    fails(-6, () -> handle.put(1, b("k"), b("v"), 0));
    assertEquals("v", new String(handle.get(1, b("k"))));
    assertTrue(handle.check(1, b("k")));
    handle.update(1, b("k"), b("w"), 0, false);
    assertEquals("w", new String(handle.get(1, b("k"))));
    fails(-7, () -> handle.update(1, b("missing"), b("w"), 0, false));
    // With the last argument true, an update of a missing key creates it.
    handle.update(1, b("new"), b("n"), 0, true);
    assertEquals("n", new String(handle.get(1, b("new"))));
    handle.remove(1, b("k"));
    fails(-7, () -> handle.remove(1, b("k")));
    fails(-7, () -> handle.get(1, b("k")));
    assertFalse(handle.check(1, b("k")));

    // Asks for a generated key of length 10 that starts with "pre" and is stored with the value
    // "g".
    byte[] key = handle.getKey(1, "pre", 10, b("g"), 0);
    assertEquals(10, key.length);
    assertTrue(new String(key).startsWith("pre"));
    assertEquals("g", new String(handle.get(1, key)));
    // The same call with the prefix "prefix" and length 8 fails with -26.
    fails(-26, () -> handle.getKey(1, "prefix", 8, b("g"), 0));
  }

  @Test
  public void lockTwice() throws Exception {
    handle.put(2, b("lk"), b("v"), 0);
    handle.lock(2, b("lk"), true);
    fails(-9, () -> handle.lock(2, b("lk"), true));
    handle.lock(2, b("lk"), false);
    fails(-10, () -> handle.lock(2, b("lk"), false));
  }

  @Test
  public void listInPages() throws Exception {
    for (int i = 0; i < 7; i++)
      handle.put(3, b("p" + i), b("p" + i + "value"), 0);
    handle.put(3, b("q"), b("x"), 0);
    assertEquals(7, handle.countPatternKeys(3, b("p")));
    assertEquals(8, handle.getTableSize(3));

    // Returns the 7 keys that start with "p"; the true argument makes entries carry values, unlike
    // the false at the second setup, whose entries have null values.
    assertEquals(7, handle.listSetup(3, b("p"), true));
    Vector page = handle.listEntries(3);
    // The first page holds 3 entries, and each entry reports what is left: 7 - 3 = 4. The next
    // call with 0 returns those 4, then a further call returns none.
    assertEquals(3, page.size());
    FastCache.Entry first = (FastCache.Entry) page.get(0);
    assertEquals("p0value", new String(first.getValue()));
    assertEquals(4, first.getEntriesLeft());
    assertEquals(4, handle.listEntries(0).size());
    assertEquals(0, handle.listEntries(0).size());
    handle.listDone();
    // After listDone, listing fails with -11 until a new setup.
    fails(-11, () -> handle.listEntries(1));

    assertEquals(8, handle.listSetup(3, null, false));
    page = handle.listEntries(5);
    assertNull(((FastCache.Entry) page.get(0)).getValue());
    handle.listDone();

    handle.flush(3);
    assertEquals(0, handle.getTableSize(3));
  }

  @Test
  public void listenerReceivesCreateAndRemove() throws Exception {
    FastCache listener = new FastCache("listener");
    listener.setListenCriteria(4, 0x01 | 0x04, b("ev"));
    listener.activateListener();
    // A second activation of the same listener fails with -23.
    fails(-23, () -> listener.activateListener());
    // The key "other" does not match the "ev" criteria, so the first event read must be the one
    // for "ev1".
    handle.put(4, b("other"), b("x"), 0);
    handle.put(4, b("ev1"), b("v"), 0);
    FastCache.Entry e = listener.getEvent();
    assertEquals(1, e.getEvent());
    assertEquals("ev1", new String(e.getKey()));
    assertEquals("v", new String(e.getValue()));
    handle.remove(4, b("ev1"));
    assertEquals(4, listener.getEvent().getEvent());
    listener.disconnect();
    // After disconnect, reading events fails with -22.
    fails(-22, () -> listener.getEvent());
  }

  @Test
  public void timerExpiresWithItsEvent() throws Exception {
    FastCache listener = new FastCache("timers");
    listener.setListenCriteria(5, 0x10 | 0x04, null);
    listener.activateListener();
    // A relative 2-second timer with one expiration that destroys the entry; the expiration event
    // must come at least a second later and the entry must then be gone.
    handle.put(5, b("t"), b("v"), new FastCacheTimer(2, false, 1, true, true));
    FastCacheTimer timer = handle.getTimerObject(5, b("t"));
    assertEquals(2, timer.getDuration());
    assertTrue(timer.willDestroy());
    long start = System.currentTimeMillis();
    FastCache.Entry e = listener.getEvent();
    assertEquals(4, e.getEvent());
    assertTrue(System.currentTimeMillis() - start >= 1000);
    assertFalse(handle.check(5, b("t")));

    // An int timer with the high bit set and duration 1, which does not destroy; its expiration
    // event is 16 and the entry remains.
    handle.put(5, b("kept"), b("v"), 0x80000001);
    assertEquals(16, listener.getEvent().getEvent());
    assertTrue(handle.check(5, b("kept")));
    listener.disconnect();
  }

  @Test
  public void statsBackupAndObjects() throws Exception {
    handle.put(6, b("s"), b("v"), 0);
    FastCache.Stats stats = handle.getStats();
    assertTrue(stats.getClients() >= 1);
    assertTrue(stats.getEntries() >= 1);
    handle.backupTimer(true, 45);
    // A 0 argument reads back the value that was set.
    assertEquals(45, handle.backupTimer(true, 0));
    handle.ping();

    handle.putObject(6, b("obj"), new Vector<>(java.util.List.of("a", "b")), 0);
    assertEquals(java.util.List.of("a", "b"), handle.getObject(6, b("obj")));
    // Storing a null object makes the read return null.
    handle.putObject(6, b("obj"), null, 0);
    assertNull(handle.getObject(6, b("obj")));
    // The handle reports the single server address it uses.
    assertArrayEquals(new Object[] { "127.0.0.1:21000" }, handle.getAddressingData().toArray());
  }
}
