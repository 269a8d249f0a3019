/*
 * Checks the compatibility conversions without a server: the int forms of FastCacheTimer,
 * translation between FastCacheTimer and FCTimer in both directions, the mapping of FCException
 * codes to old codes, messages and DbaseException statuses, and the mapping of event masks between
 * the old and API forms.
 */
package com.caltarex.dbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltarex.fc.FCAbsoluteTimer;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FCRelativeTimer;
import com.caltarex.fc.FCTimer;

import org.junit.Test;

public class CompatRulesTest {

  @Test
  public void timerBitForms() {
    // An int timer of 0 yields only the 0x80000 flag and does not become permanent.
    FastCacheTimer none = new FastCacheTimer(0);
    assertEquals(0x80000, none.getTimerFlags());
    assertFalse(none.willBecomePermanent());

    // 0x7FFFFFFF is read as destroy with duration 0.
    FastCacheTimer destroyAtOnce = new FastCacheTimer(0x7FFFFFFF);
    assertTrue(destroyAtOnce.willDestroy());
    assertEquals(0, destroyAtOnce.getDuration());

    // With the high bit set, the low bits give the duration, 4, and the entry becomes permanent
    // instead of being destroyed.
    FastCacheTimer keep = new FastCacheTimer(0x80000004);
    assertEquals(4, keep.getDuration());
    assertFalse(keep.willDestroy());
    assertTrue(keep.willBecomePermanent());
    assertTrue(keep.isRelative());

    FastCacheTimer absolute = new FastCacheTimer(0x10000000);
    assertTrue(absolute.isAbsolute());
    assertTrue(absolute.willDestroy());
    assertEquals(0x10000 | 0x20000 | 0x40000 | 1, absolute.getTimerFlags());

    // A zero duration overrides the requested 5 expirations to 1 and forces destroy, although
    // destroy was passed as false.
    FastCacheTimer zero = new FastCacheTimer(0, false, 5, false, false);
    assertEquals(1, zero.getNumberOfExpirations());
    assertTrue(zero.willDestroy());
    assertEquals(0x10000 | 0x40000 | 0x80000 | 1, zero.getTimerFlags());

    // The 0x100000 flag is set by the no-argument constructor, whatever the other flags.
    assertEquals(0x100000, new FastCacheTimer().getTimerFlags() & 0x100000);
  }

  @Test
  public void timersConvertBothWays() {
    assertNull(FastCacheCompatibility.getFCTimer(null));
    // Seconds become milliseconds: 30 gives a period of 30000; the iteration count and flags carry
    // over.
    FCRelativeTimer rel = (FCRelativeTimer) FastCacheCompatibility.getFCTimer(new FastCacheTimer(30, false, 3, true, false));
    assertEquals(30000, rel.getPeriod());
    assertEquals(3, rel.getIterations());
    assertTrue(rel.destroyOnExpire());
    assertFalse(rel.restartOnUpdate());

    // An absolute timer in seconds becomes an expiration date in milliseconds: 2000000000 gives
    // 2000000000000.
    FCTimer abs = FastCacheCompatibility.getFCTimer(new FastCacheTimer(2000000000, true, 7, false, true));
    assertEquals(FCAbsoluteTimer.TYPE, abs.getType());
    assertEquals(2000000000000L, ((FCAbsoluteTimer) abs).getExpirationDate());

    // Back to the old form: 8000 ms gives duration 8 and 4500 ms left gives 4, dropping the
    // fraction; 70000 iterations keep only the low 16 bits, 70000 & 0xFFFF = 4464; no destroy
    // gives becomes permanent.
    FCRelativeTimer back = new FCRelativeTimer(8000, 70000, false, false);
    back.setTimeLeft(4500, 1);
    FastCacheTimer t = FastCacheCompatibility.getTimerObject(back);
    assertEquals(8, t.getDuration());
    assertEquals(4, t.getTimeLeft());
    assertEquals(70000 & 0xFFFF, t.getNumberOfExpirations());
    assertFalse(t.isRestartedOnUpdate());
    assertTrue(t.willBecomePermanent());

    // An absolute date of 2000000000500 ms gives 2000000000 seconds, dropping the 500 ms, with one
    // expiration; null converts to null.
    FastCacheTimer a = FastCacheCompatibility.getTimerObject(new FCAbsoluteTimer(2000000000500L, true));
    assertTrue(a.isAbsolute());
    assertEquals(2000000000, a.getDuration());
    assertEquals(1, a.getNumberOfExpirations());
    assertNull(FastCacheCompatibility.getTimerObject(null));
  }

  @Test
  public void errorCodesMap() {
    // FCException codes 2 to 6 map to the old codes listed, while the negative code -9 passes
    // through unchanged.
    assertEquals(-24, FastCacheCompatibility.getFastCacheException(new FCException(2)).getCode());
    assertEquals(-3, FastCacheCompatibility.getFastCacheException(new FCException(3)).getCode());
    assertEquals(-7, FastCacheCompatibility.getFastCacheException(new FCException(4)).getCode());
    assertEquals(-1, FastCacheCompatibility.getFastCacheException(new FCException(5)).getCode());
    assertEquals(-5, FastCacheCompatibility.getFastCacheException(new FCException(6)).getCode());
    assertEquals(-9, FastCacheCompatibility.getFastCacheException(new FCException(-9)).getCode());

    // Known codes get a fixed message, unknown ones "Unknown error code (n)", and the string
    // constructor keeps its text.
    assertEquals("Requested entry not found", new FastCacheException(-7).getMessage());
    assertEquals("Unknown error code (-30)", new FastCacheException(-30).getMessage());
    assertEquals("text", new FastCacheException("text").getMessage());

    // A DbaseException built from a FastCacheException maps the old code to a status; -13 gives
    // status 32.
    assertEquals(DbaseException.DB_NOT_FOUND, new DbaseException(new FastCacheException(-7)).getStatus());
    assertEquals(DbaseException.DB_LOCK_AGAIN, new DbaseException(new FastCacheException(-9)).getStatus());
    assertEquals(DbaseException.DB_SOCK_READ, new DbaseException(new FastCacheException(-24)).getStatus());
    assertEquals(32, new DbaseException(new FastCacheException(-13)).getStatus());
    assertEquals("Unknown error code (-40)", new DbaseException(-40).getString());
  }

  @Test
  public void eventMasksMap() {
    // 0x01, 0x04 and 0x10 together give 0x01, 0x28 and 0x50; 0x02 with 0x20 gives 0x02 with 0x80;
    // 0x08 with 0x40 gives nothing.
    assertEquals(0x01 | 0x28 | 0x50, FastCacheCompatibility.getAPIEvents(0x01 | 0x04 | 0x10));
    assertEquals(0x02 | 0x80, FastCacheCompatibility.getAPIEvents(0x02 | 0x20));
    assertEquals(0, FastCacheCompatibility.getAPIEvents(0x08 | 0x40));
    // API events 8 and 32 both give old event 4, 64 gives 16, and 128 gives 32 or, with the flag
    // true, 64; 4 has no old event and gives -1.
    assertEquals(4, FastCacheCompatibility.getOldEvent(8, false));
    assertEquals(4, FastCacheCompatibility.getOldEvent(32, false));
    assertEquals(16, FastCacheCompatibility.getOldEvent(64, false));
    assertEquals(32, FastCacheCompatibility.getOldEvent(128, false));
    assertEquals(64, FastCacheCompatibility.getOldEvent(128, true));
    assertEquals(-1, FastCacheCompatibility.getOldEvent(4, false));
  }
}
