package com.caltarex.fc.impl;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caltarex.fc.FastCache;
import com.caltarex.fc.FastCacheFactory;
import com.caltarex.fc.cmd.CreateCommand;
import com.caltarex.fc.cmd.GetCommand;
import com.caltarex.fc.event.FCCommandListener;

import fcserver.TestServers;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job J9: session-consistent routing of DistributedFastCacheFactoryImpl over three stand-in servers. */
public class SessionRoutingTest {

  private static FastCache fc;

  @BeforeClass
  public static void connect() throws Exception {
    File conf = TestServers.distributedSettings(21001);
    try (FileWriter w = new FileWriter(new File(conf, "dbCache.properties"), true)) {
      // Appends to the file distributedSettings wrote, so its host, port and node lines stay.
      w.write("dbCache.sessionConsistent=true\n");
    }
    for (int port = 21001; port <= 21003; port++)
      TestServers.start(port);
    // With a null parent, resources come only from conf and the bootstrap loader, so the Config
    // stub finds these settings when the working directory lacks them.
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { conf.toURI().toURL() }, null));
    System.setProperty(FastCacheFactory.IMPLEMENTATION_PROP_PREFIX + "FastCache", DistributedFastCacheFactoryImpl.class.getName());
    FastCacheFactory factory = FastCacheFactory.getInstance("FastCache");
    factory.init("SessionRoutingTest", null, null);
    fc = factory.getDefaultFastCache();
  }

  @Test
  public void asyncAndSyncCommandsOfASessionMeetOnOneNode() throws Exception {
    BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    FCCommandListener listener = FastCacheApiTest.into(results);
    for (int i = 0; i < 10; i++) {
      CreateCommand create = new CreateCommand(17, ("key" + i).getBytes(), "v".getBytes(), null, false, null);
      fc.execute(create, listener, "session");
      // If no callback arrives within five seconds, poll gives null and the check fails.
      assertSame(create, results.poll(5, TimeUnit.SECONDS));
      assertTrue("key" + i, fc.execute(new GetCommand(17, ("key" + i).getBytes(), GetCommand.GET_ALL, null), "session"));
    }
  }
}
