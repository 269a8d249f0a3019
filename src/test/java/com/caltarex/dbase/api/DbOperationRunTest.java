package com.caltarex.dbase.api;

import static org.junit.Assert.assertTrue;

import fcserver.TestServers;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J5: DbOperationTest's main, run as its users run it, against the stand-in server. */
public class DbOperationRunTest {

  @BeforeClass
  public static void startServer() throws Exception {
    TestServers.start(21000);
  }

  @Test
  public void putThenRemovePass() throws Exception {
    for (String[] args : new String[][] {{"put", "9", "k1", "v1"}, {"remove", "9", "k1"}}) {
      String out = TestServers.run(new File("."), "com.caltarex.dbase.api.DbOperationTest", args);
      assertTrue(out, out.contains("!!! ALL TESTS PASSED !!!"));
    }
  }
}
