/*
 * Runs the DbOperationTest main program through TestServers.run with several argument sets and
 * checks its output, keeping a handle on the server started at port 21000 so the test can check
 * state that a failed run must leave intact.
 */
package com.caltarex.dbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fcserver.TestServers;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J5: DbOperationTest's main, run as its users run it, against the stand-in server. */
public class DbOperationRunTest {

  private static FastCache handle;

  @BeforeClass
  public static void startServer() throws Exception {
    TestServers.start(21000);
    handle = new FastCache("DbOperationRunTest");
  }

  @Test
  public void putRemoveAndPutAllPass() throws Exception {
    // Each argument set is a separate run, and each must print the all-passed marker, which the
    // failure message shows with the whole output.
    for (String[] args : new String[][] {{"put", "9", "k1", "v1"}, {"remove", "9", "k1"}, {"PUTALL", "9", "1", "3"}}) {
      String out = TestServers.run(new File("."), "com.caltarex.dbase.api.DbOperationTest", args);
      assertTrue(out, out.contains("!!! ALL TESTS PASSED !!!"));
    }
  }

  @Test
  public void failureExitsWithErrorAndRestoresTheBackupTimer() throws Exception {
    // A known backup timer value is set before the failing run, so the check afterwards shows the
    // program put it back.
    handle.backupTimer(true, 60);
    try {
      // A get of a missing key must fail; TestServers.run reports that failure as an IOException.
      TestServers.run(new File("."), "com.caltarex.dbase.api.DbOperationTest", "get", "9", "missing");
      fail("a get of a missing key passed");
    } catch (IOException expected) {
    }
    assertEquals(60, handle.backupTimer(true, 0));
  }
}
