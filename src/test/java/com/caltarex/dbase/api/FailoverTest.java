/*
 * Checks that a FastCache handle starts on port 21010 while port 21000 is still down, then moves
 * to 21000 once its active server is shut down. Connection events are gathered through
 * FastCacheFcEventDispatch into a queue. A separate thread blocks in a listener's getEvent to
 * record the error code it receives when the link drops. storedOn asks one node directly whether a
 * key exists, which shows which server took each write.
 */
package com.caltarex.dbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FastCacheFactory;
import com.caltarex.fc.cmd.GetCommand;
import com.caltarex.fc.event.FCConnectEvent;
import com.caltarex.fc.event.FCDisconnectEvent;
import com.caltarex.fc.event.FCEvent;
import com.caltarex.fc.event.FCEventCallBack;
import com.caltarex.fc.event.FCMasterChangeEvent;

import fcserver.TestServers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job J10: the first server down at start, then the active one going away (dbCache.host1 = 21010). */
public class FailoverTest {

  /**
   * Opens a direct connection to one port through the "FastCache" factory and reports whether a
   * GetCommand finds the key in table 1.
   */
  private static boolean storedOn(int port, String key) throws Exception {
    com.caltarex.fc.FastCache node = FastCacheFactory.getInstance("FastCache").newFastCache(new FCAddress("127.0.0.1", port));
    return node.execute(new GetCommand(1, key.getBytes(), 0, null));
  }

  @Test
  public void fallsBackAndFailsOver() throws Exception {
    TestServers.start(21010);
    FastCache handle = new FastCache("FailoverTest");
    handle.put(1, "first".getBytes(), "v".getBytes(), 0);
    assertTrue(storedOn(21010, "first"));

    // Port 21000 comes up only now, so the handle's first connection had to fall back to 21010.
    TestServers.start(21000);
    BlockingQueue<FCEvent> events = new LinkedBlockingQueue<>();
    FastCacheFcEventDispatch.init();
    FastCacheFcEventDispatch.activateFCEventListener(handle, new FCEventCallBack() {
      public void fcConnectionEvent(FastCache source, FCConnectEvent event) {
        events.add(event);
      }

      public void fcDisconnectionEvent(FastCache source, FCDisconnectEvent event) {
        events.add(event);
      }

      public void fcMasterChangeEvent(FastCache source, FCMasterChangeEvent event) {
        events.add(event);
      }
    });
    FastCache listener = new FastCache("listener");
    listener.setListenCriteria(1, 0x01, null);
    listener.activateListener();
    BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try {
        listener.getEvent();
        codes.add(0);
      } catch (FastCacheException e) {
        codes.add(e.getCode());
      }
    });
    reader.start();
    // The pause lets the reader thread block inside getEvent before the server goes away.
    Thread.sleep(200);

    // After the shutdown, the events must arrive in this order: a disconnect marked as
    // reconnecting within 5 seconds, then a master change from 21010 to 21000 within 10 seconds.
    handle.shutdown(true, false);
    FCDisconnectEvent lost = (FCDisconnectEvent) events.poll(5, TimeUnit.SECONDS);
    assertTrue(lost.isReconnecting());
    FCMasterChangeEvent change = (FCMasterChangeEvent) events.poll(10, TimeUnit.SECONDS);
    assertEquals(21010, change.getOldMaster().getPort());
    assertEquals(21000, change.getNewMaster().getPort());
    // The blocked getEvent ends with a FastCacheException carrying code -24 instead of an event.
    assertEquals(Integer.valueOf(-24), codes.poll(5, TimeUnit.SECONDS));

    // Writes made after the master change must land on 21000.
    handle.put(1, "second".getBytes(), "w".getBytes(), 0);
    assertEquals("w", new String(handle.get(1, "second".getBytes())));
    assertTrue(storedOn(21000, "second"));
  }
}
