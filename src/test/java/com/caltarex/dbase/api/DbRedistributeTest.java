/*
 * Drives the DbRedistribute main program through TestServers.run on table 30 and checks the table
 * through a direct handle on the server started at port 21000. The run helper requires the
 * finished marker in the output and returns the output. One test walks count, save, flush, load
 * and redis, and the other checks that a run without a table fails.
 */
package com.caltarex.dbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fcserver.TestServers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J6: DbRedistribute's main, run as its users run it, against the stand-in server. */
public class DbRedistributeTest {

  private static FastCache handle;

  @BeforeClass
  public static void connect() throws Exception {
    TestServers.start(21000);
    handle = new FastCache("DbRedistributeTest");
  }

  private static String run(File dir, String... args) throws Exception {
    String out = TestServers.run(dir, "com.caltarex.dbase.api.DbRedistribute", args);
    assertTrue(out, out.contains("!!! FINISHED !!!"));
    return out;
  }

  @Test
  public void saveFlushLoadAndRedistribute() throws Exception {
    // 20 entries without a timer and 10 with a 600-second timer make 30 entries in all.
    for (int i = 0; i < 20; i++)
      handle.put(30, ("plain" + i).getBytes(), ("v" + i).getBytes(), 0);
    for (int i = 0; i < 10; i++)
      handle.put(30, ("timed" + i).getBytes(), ("t" + i).getBytes(), 600);
    File dir = Files.createTempDirectory("redis").toFile();

    assertTrue(run(dir, "count", "30").contains("count,size:30"));
    // The save run, given 7, writes files into the temporary directory, the first of which is
    // named 30.redis.0.
    run(dir, "save", "30", "7");
    assertTrue(new File(dir, "30.redis.0").isFile());
    run(dir, "flush", "30");
    assertEquals(0, handle.getTableSize(30));
    // Loading restores all 30 entries and the timers: the time left must stay within 590 and 600
    // seconds.
    run(dir, "load", "30");
    assertEquals(30, handle.getTableSize(30));
    assertEquals("t3", new String(handle.get(30, "timed3".getBytes())));
    int left = handle.getTimerObject(30, "timed3".getBytes()).getTimeLeft();
    assertTrue("time left " + left, left > 590 && left <= 600);

    // Redistributing with 4 and 3 keeps every entry and its value.
    run(dir, "redis", "30", "4", "3");
    assertEquals(30, handle.getTableSize(30));
    assertEquals("v19", new String(handle.get(30, "plain19".getBytes())));
  }

  @Test
  public void failureExitsWithError() throws Exception {
    try {
      // Without a table argument the program must fail, which TestServers.run reports as an
      // IOException.
      TestServers.run(new File("."), "com.caltarex.dbase.api.DbRedistribute", "count");
      fail("a count without a table passed");
    } catch (IOException expected) {
    }
  }
}
