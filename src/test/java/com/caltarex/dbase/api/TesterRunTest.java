package com.caltarex.dbase.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fcserver.TestServers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J7: the console testers, run as their users run them, in distributed mode over three stand-in servers. */
public class TesterRunTest {

  private static File conf;

  @BeforeClass
  public static void startServers() throws Exception {
    for (int port = 21001; port <= 21003; port++)
      TestServers.start(port);
    conf = TestServers.distributedSettings(21001);
  }

  @Test
  public void fastCacheTestListsAndChecksEveryEntry() throws Exception {
    String out = TestServers.run(conf, "com.caltarex.dbase.api.FastCacheTest", "1", "2", "0", "20", "list", "10", "20");
    assertTrue(out, out.contains("Running List tests on autoclear table"));
    assertFalse(out, out.contains("Test failure"));
  }

  /** Runs the put and multithread sections of "all"; the high load section that follows is not waited for. */
  @Test(timeout = 120000)
  public void putTestAllEmptiesTheTablesBetweenSections() throws Exception {
    Process p = TestServers.launch(conf, "com.caltarex.dbase.api.PutTest", "1", "2", "0", "20", "all", "10", "20");
    StringBuilder out = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String line; (line = r.readLine()) != null && !line.startsWith("Running high load");)
        out.append(line).append('\n');
    } finally {
      p.destroyForcibly();
    }
    assertTrue(out.toString(), out.indexOf("Running Multithread getKey tests on autoclear table") > 0);
    assertFalse(out.toString(), out.indexOf("Test failure") >= 0);
  }
}
