/*
 * Checks, without a server, the argument rules and time bookkeeping of the relative and absolute
 * timers, the messages of FCException codes, and the key hash of DistributedFastCacheImpl.
 */
package com.caltarex.fc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltarex.fc.impl.DistributedFastCacheImpl;

import org.junit.Test;

public class FCRulesTest {

  /**
   * Passes only if r throws IllegalArgumentException; any other exception propagates and fails the
   * test.
   */
  private static void rejects(Runnable r) {
    try {
      r.run();
      fail("accepted");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void relativeTimerArgumentsAndTimeLeft() {
    // A negative period, zero iterations, or iterations below -1 are rejected; a zero period is
    // accepted only with exactly one iteration.
    rejects(() -> new FCRelativeTimer(-1, 1, true, true));
    rejects(() -> new FCRelativeTimer(0, 2, true, true));
    rejects(() -> new FCRelativeTimer(0, -1, true, true));
    rejects(() -> new FCRelativeTimer(1000, 0, true, true));
    rejects(() -> new FCRelativeTimer(1000, -2, true, true));
    new FCRelativeTimer(0, 1, true, false);

    // 1000 ms times 3 iterations gives 3000; after setTimeLeft(400, 3) the result is 400 plus 2
    // further periods of 1000, so 2400.
    FCRelativeTimer t = new FCRelativeTimer(1000, 3, false, true);
    assertEquals(3000, t.getTimeToExpiration());
    t.setTimeLeft(400, 3);
    assertEquals(2400, t.getTimeToExpiration());
    assertFalse(t.isExpired());
    t.setTimeLeft(0, 0);
    assertEquals(0, t.getTimeToExpiration());
    assertTrue(t.isExpired());

    // Iterations of -1 never expire: the time to expiration stays -1 whatever is set, and the
    // total duration is reported as -1000.
    FCRelativeTimer endless = new FCRelativeTimer(1000, -1, false, true);
    endless.setTimeLeft(10, 5);
    assertEquals(-1, endless.getTimeToExpiration());
    assertEquals(-1000, endless.getTotalDuration());
  }

  @Test
  public void absoluteTimerArgumentsAndTimeLeft() {
    // The absolute time must be positive; a real future time gives one event due within the next
    // 60 seconds.
    rejects(() -> new FCAbsoluteTimer(0, true));
    rejects(() -> new FCAbsoluteTimer(-5, true));
    FCAbsoluteTimer t = new FCAbsoluteTimer(System.currentTimeMillis() + 60000, true);
    assertTrue(t.getTimeToNextEvent() > 59000 && t.getTimeToNextEvent() <= 60000);
    assertEquals(1, t.getEventsLeft());
    // Expiry follows the events left alone: 5 ms left with -1 events is not expired, while 0 and 0
    // is.
    t.setTimeLeft(5, -1);
    assertFalse(t.isExpired());
    t.setTimeLeft(0, 0);
    assertTrue(t.isExpired());
    assertEquals(0, t.getEventsLeft());
  }

  @Test
  public void exceptionTexts() {
    // Only codes with a name, such as 1 and 6, get their own text; 7, 0 and negative codes get the
    // generic text with the code in parentheses.
    assertEquals("Unspecified", new FCException(1).getMessage());
    assertEquals("Read Only", new FCException(6).getMessage());
    assertEquals("Database Error Code (7)", new FCException(7).getMessage());
    assertEquals("Database Error Code (0)", new FCException(0).getMessage());
    assertEquals("Database Error Code (-6)", new FCException(-6).getMessage());
  }

  @Test
  public void hashReadsFirstDigestBytesLittleEndian() {
    // MD5("") starts d4 1d 8c d9.
    assertEquals(0xd98c1dd4L, DistributedFastCacheImpl.hash(""));
    // MD5("a") starts 0c c1 75 b9.
    assertEquals(0xb975c10cL, DistributedFastCacheImpl.hash("a"));
  }
}
