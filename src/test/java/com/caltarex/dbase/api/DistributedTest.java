/*
 * Runs the compatibility FastCache API in distributed mode over three servers on ports 21001 to
 * 21003, with one handle shared by the class. The generated settings are exposed through the
 * thread's context class loader before that handle is built. Placement is checked by asking each
 * node for its table size directly. The handle then reads back, listens, counts, lists and
 * flushes.
 */
package com.caltarex.dbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.fc.cmd.SizeCommand;

import fcserver.TestServers;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J9: the compatibility API over DistributedFastCacheFactoryImpl and three stand-in servers. */
public class DistributedTest {

  private static FastCache handle;

  @BeforeClass
  public static void connect() throws Exception {
    // The settings are generated for base port 21001, which matches the three servers started
    // next.
    File conf = TestServers.distributedSettings(21001);
    for (int port = 21001; port <= 21003; port++)
      TestServers.start(port);
    // The settings of this test come first: the stand-in Config reads through the context loader.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { conf.toURI().toURL() }, null));
    handle = new FastCache("DistributedTest");
  }

  /**
   * Sends a fresh SizeCommand to each node, in the order of getFCInstances, so each slot holds
   * that node's own count for the table.
   */
  private static int[] sizes(int table) throws Exception {
    Vector nodes = FastCacheCompatibility.getFCInstances();
    int[] sizes = new int[nodes.size()];
    for (int i = 0; i < sizes.length; i++) {
      SizeCommand cmd = new SizeCommand(table, null);
      ((com.caltarex.fc.FastCache) nodes.get(i)).execute(cmd);
      sizes[i] = cmd.getSize();
    }
    return sizes;
  }

  @Test
  public void entriesSpreadOverTheNodes() throws Exception {
    FastCache listener = new FastCache("listener");
    listener.setListenCriteria(17, 0x01, null);
    listener.activateListener();
    for (int i = 0; i < 40; i++)
      handle.put(17, ("key" + i).getBytes(), ("value" + i).getBytes(), 0);
    handle.put(5, "local".getBytes(), "v".getBytes(), 0);

    // The 40 table 17 entries are expected only on the second and third nodes, with none on the
    // first; the exact total of 40 means no entry is stored twice.
    int[] sizes = sizes(17);
    assertEquals(0, sizes[0]);
    assertTrue(sizes[1] > 0 && sizes[2] > 0);
    assertEquals(40, sizes[1] + sizes[2]);
    // Table 5 is expected wholly on the first node.
    int[] local = sizes(5);
    assertEquals(1, local[0]);
    assertEquals(0, local[1] + local[2]);
    for (int i = 0; i < 40; i++)
      assertEquals("value" + i, new String(handle.get(17, ("key" + i).getBytes())));

    // The 40 event keys go into a set, so a size of 40 proves that each put produced its own
    // create event.
    Set<String> created = new HashSet<>();
    for (int i = 0; i < 40; i++)
      created.add(new String(listener.getEvent().getKey()));
    assertEquals(40, created.size());
    listener.disconnect();

    assertEquals(40, handle.countPatternKeys(17, "key".getBytes()));
    assertEquals(40, handle.listSetup(17, null, true));
    Set<String> listed = new HashSet<>();
    for (Object o : handle.listEntries(0))
      listed.add(new String(((FastCache.Entry) o).getKey()));
    assertEquals(40, listed.size());
    handle.listDone();

    // Flushing through the handle must empty table 17 on every node that held part of it.
    handle.flush(17);
    sizes = sizes(17);
    assertEquals(0, sizes[1] + sizes[2]);
  }
}
