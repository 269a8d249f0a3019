/*
 * Compares when remove events arrive on table 91 with the time each entry's timeout points to.
 * Each Producer thread has its own FastCache and passes getKey a 12-byte value holding a random
 * timeout and the current time, then sleeps putDelay ms. The Listener thread registers for
 * FC_REMOVE_EVT on that table and decodes each event's value. main fixes start before starting the
 * threads, then sleeps while they run. Any error, or an event from another table, ends the process
 * with status 1.
 */
package com.caltarex.dbase.api;

import java.util.Date;
import java.util.Random;

public class DBTimerTest {

  static final int tableId = 91;
  /**
   * Shared time base, set before any thread starts, so put and arrival seconds are counted from
   * the same point.
   */
  static long start;

  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.err.println("Usage: java DBTimer <nProducers> <nRecorded> <putDelay> <maxExpiration>");
      System.exit(1);
    }
    int nProds = Integer.parseInt(args[0]);
    int nRecorded = Integer.parseInt(args[1]);
    int putDelay = Integer.parseInt(args[2]);
    int maxExpiration = Integer.parseInt(args[3]);
    Producer[] prods = new Producer[nProds];
    System.out.println("Starting test");
    start = System.currentTimeMillis();
    for (int i = 0; i < nProds; i++) {
      prods[i] = new Producer(nRecorded, maxExpiration, putDelay);
      prods[i].start();
    }
    new Listener().start();
    // About 24.8 days; the producer and listener threads do the work meanwhile.
    Thread.sleep(Integer.MAX_VALUE);
  }

  static class Producer extends Thread {
    int nRecords;
    int maxDelay;
    int putDelay;
    Random rnd = new Random(new Date().getTime());
    FastCache fc;

    Producer(int nRecords, int maxDelay, int putDelay) throws Exception {
      this.nRecords = nRecords;
      this.maxDelay = maxDelay;
      this.putDelay = putDelay;
      fc = new FastCache();
    }

    public void run() {
      try {
        // Reused for every record: bytes 0-3 hold the timeout low byte first, and bytes 4-11 hold
        // the put time in ms high byte first.
        byte[] value = new byte[12];
        for (int i = 0; i < nRecords; i++) {
          int timeout;
          // Timeouts run from 1 to maxDelay.
          do {
            timeout = rnd.nextInt(maxDelay) + 1;
          } while (timeout == 0);
          putInt(timeout, value, 0);
          putLong(System.currentTimeMillis(), value, 4);
          fc.getKey(tableId, 10, value, timeout);
          Thread.sleep(putDelay);
        }
      } catch (Throwable t) {
        t.printStackTrace();
        System.exit(1);
      }
    }
  }

  static class Listener extends Thread {
    FastCache fc = new FastCache();

    Listener() throws Exception {
    }

    public void run() {
      try {
        fc.setListenCriteria(tableId, FCConstants.FC_REMOVE_EVT, null);
        fc.activateListener();
        long delta;
        long minDelta = Long.MAX_VALUE;
        while (true) {
          FastCache.Entry entry = fc.getEvent();
          long s = (System.currentTimeMillis() - start) / 1000;
          switch (entry.getTableId()) {
          case tableId:
            byte[] val = entry.getValue();
            int expDelay = getInt(val, 0);
            long putTime = (getLong(val, 4) - start) / 1000;
            long expected = putTime + expDelay;
            // The expected second is the put second plus the timeout. A put at 5 s with timeout 30
            // expects 35, so an event at 20 gives delta -15 and is printed, being more than 10 s
            // early.
            delta = s - expected;
            if (delta < minDelta)
              minDelta = delta;
            if (delta < -10)
              System.out.println("Listener[" + s + "] " + "putTime=" + putTime + ", expectedDelay=" + expDelay + ", delta="
                  + delta + ", minDelta=" + minDelta);
            break;
          default:
            System.err.println("Got event on unexpected table id: " + entry.getTableId());
            System.exit(1);
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
        System.exit(1);
      }
    }
  }

  /**
   * Writes n low byte first and returns idx + 4, the next free index.
   */
  public static int putInt(int n, byte[] buf, int idx) {
    buf[idx++] = (byte) ((n) & 0xFF);
    buf[idx++] = (byte) ((n >> 8) & 0xFF);
    buf[idx++] = (byte) ((n >> 16) & 0xFF);
    buf[idx++] = (byte) ((n >> 24) & 0xFF);
    return idx;
  }

  /**
   * Reads putInt's layout back; each mask strips the sign extension that a negative byte brings.
   */
  public static int getInt(byte[] buf, int idx) {
    return (buf[idx++] & 0xFF) | ((buf[idx++] << 8) & 0xFF00) | ((buf[idx++] << 16) & 0xFF0000)
        | ((buf[idx++] << 24) & 0xFF000000);
  }

  /**
   * Writes n high byte first, the opposite order to putInt, and returns idx + 8.
   */
  public static int putLong(long n, byte[] buf, int idx) {
    buf[idx++] = (byte) (n >>> 56);
    buf[idx++] = (byte) (n >>> 48);
    buf[idx++] = (byte) (n >>> 40);
    buf[idx++] = (byte) (n >>> 32);
    buf[idx++] = (byte) (n >>> 24);
    buf[idx++] = (byte) (n >>> 16);
    buf[idx++] = (byte) (n >>> 8);
    buf[idx++] = (byte) (n >>> 0);
    return idx;
  }

  /**
   * Reads putLong's layout back. The top byte needs no mask because the shift by 56 pushes its
   * sign bits out, and the terms never overlap, so adding them equals or-ing them.
   */
  public static long getLong(byte[] b, int idx) {
    return ((long) b[idx++] << 56) + ((long) (b[idx++] & 255) << 48) + ((long) (b[idx++] & 255) << 40)
        + ((long) (b[idx++] & 255) << 32) + ((long) (b[idx++] & 255) << 24) + ((b[idx++] & 255) << 16)
        + ((b[idx++] & 255) << 8) + ((b[idx++] & 255) << 0);
  }

}
