/*
 * Exercises the database-style API (DbaseLib and DbaseLibSafe) against a server that TestServers
 * starts once on port 21000. Each test opens its own client on its own table number, writes
 * through it, and reads back through the same API or through FastCache and the listing calls. The
 * tests share the server and what it stores, but no client objects.
 */
package com.caltarex.dbase.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fcserver.TestServers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J3: DbaseLib and DbaseLibSafe, against the stand-in server. */
public class DbaseLibTest {

  @BeforeClass
  public static void startServer() throws Exception {
    // Runs once before any test, so every client below finds the server already listening on this
    // port.
    TestServers.start(21000);
  }

  @Test
  public void putGetAndRemoveThroughSafeLib() throws Exception {
    DbaseLibSafe lib = new DbaseLibSafe("127.0.0.1", 21000, 3, 0);
    lib.put("k", "v".getBytes(), true);
    assertEquals("v", new String(lib.get("k", true)));
    lib.put("k", "w".getBytes(), true);
    assertEquals("w", new String(lib.get("k", true)));
    // A null value through the safe lib removes the entry, as the null from the get that follows
    // shows; the repeated null put after it targets a key already gone and must not throw.
    lib.put("k", null, true);
    assertNull(lib.get("k", true));
    lib.put("k", null, true);
    // Listing with the removed key as pattern finds nothing, so no trace of the entry is left.
    assertEquals(0, lib.list("k".getBytes()).size());
    lib.close();
  }

  @Test
  public void updateAndKeepAliveOfAnEntryWithoutTimer() throws Exception {
    DbaseLib lib = new DbaseLib(3);
    lib.connect();
    lib.put("plain".getBytes(), "p1".getBytes(), 0);
    lib.update("plain".getBytes(), "p2".getBytes());
    lib.keepAlive("plain".getBytes());
    assertEquals("p2", new String(lib.get("plain".getBytes())));
    // The entry was put with 0 and then only updated and kept alive, so table 3 holds no timer
    // object for it.
    assertNull(new FastCache().getTimerObject(3, "plain".getBytes()));
    lib.disconnect();
  }

  @Test
  public void configurationTableValuesAreRewritten() throws Exception {
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(stored);
    // The stored value is a type name, an int 1, a count 2 and two strings; the read-back below
    // shows that forceUpdate rewrites it, putting a leading int and the slash-separated key parts
    // in front, while the int 1 no longer appears.
    out.writeUTF("Table");
    out.writeInt(1);
    out.writeInt(2);
    out.writeUTF("x");
    out.writeUTF("y");
    DbaseLib conf = new DbaseLib(4);
    conf.connect();
    conf.forceUpdate("app/sect/name".getBytes(), stored.toByteArray(), 0);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(conf.get("app/sect/name".getBytes())));
    assertEquals(0x12345678, in.readInt());
    assertEquals("app", in.readUTF());
    assertEquals("sect", in.readUTF());
    assertEquals("name", in.readUTF());
    assertEquals("Table", in.readUTF());
    assertEquals(2, in.readInt());
    assertEquals("x", in.readUTF());
    assertEquals("y", in.readUTF());
    // End of stream right after the second string, so nothing trails the rewritten value.
    assertEquals(-1, in.read());

    // The one entry under "app" is counted, and listEntries returns the same rewritten bytes that
    // get returns.
    assertEquals(1, conf.listSetup("app"));
    DbaseEntryList entries = conf.listEntries(0, true);
    assertArrayEquals(conf.get("app/sect/name".getBytes()), entries.getValueAt(0));
    conf.listDone();
  }

  @Test
  public void listenGivesDbaseEvents() throws Exception {
    DbaseLib listener = new DbaseLib(7);
    listener.connect();
    // The listener registers for create events on "ev" before the writer exists, so the writer's
    // put on the same table 7 reaches it as an event carrying both key and value.
    listener.listen(FCConstants.FC_CREATE_EVT, "ev", 0);
    DbaseLib writer = new DbaseLib(7);
    writer.connect();
    writer.put("ev1".getBytes(), "v".getBytes(), 0);
    DbaseEvent e = listener.getEvent();
    assertEquals(FCConstants.FC_CREATE_EVT, e.getEvent());
    assertEquals("ev1", new String(e.getKey()));
    assertEquals("v", new String(e.getValue()));
    listener.disconnect();
  }
}
