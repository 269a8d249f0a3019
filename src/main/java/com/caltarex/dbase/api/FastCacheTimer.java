package com.caltarex.dbase.api;

/**
 * Class that can be used to attach an entry timer to an entry stored in the
 * in-memory database. Entry timers can be specified when an entry is added in
 * the database or set after the entry is added.
 */
public class FastCacheTimer {
  /**
   * Bit layout shared with getTimerFlags: the low 16 bits hold the expiration count, and bits 16
   * to 20 are flags.
   */
  protected static final int FC_TIMACTIVE = 1 << 16;
  protected static final int FC_ABSOLUTE = 1 << 17;
  protected static final int FC_DESTROY = 1 << 18;
  protected static final int FC_NO_RESTART = 1 << 19;
  protected static final int FC_SAME_TIMER = 1 << 20;
  protected static final int FC_TIMCOUNT_MASK = (1 << 16) - 1;

  private boolean timerActive;
  private int duration;
  private int timeLeft;
  private boolean absolute;
  private boolean destroy;
  private boolean restartOnUpdate;
  protected boolean useSameTimer;
  private int expirations;

  FastCacheTimer(int timerBits) {
    // Zero means no timer, so all fields keep their defaults.
    if (timerBits == 0) {
      return;
    }
    timerActive = true;
    expirations = 1;
    // When the low 31 bits are all ones, the timer only destroys, with a duration of 0. Otherwise
    // those bits are the duration. Values above FC_MAX_DELAY are absolute, and a clear
    // FC_NO_REMOVAL bit means destroy.
    if ((timerBits & Integer.MAX_VALUE) == Integer.MAX_VALUE) {
      destroy = true;
    } else {
      duration = timerBits & Integer.MAX_VALUE;
      absolute = (duration > FCConstants.FC_MAX_DELAY);
      destroy = ((timerBits & FCConstants.FC_NO_REMOVAL) == 0);
      restartOnUpdate = true;
    }
  }

  public FastCacheTimer(int duration, boolean isAbsolute, int expirations, boolean destroyOnExpire, boolean restartOnUpdate) {
    timerActive = true;
    this.duration = duration;
    // A zero duration forces one expiration with destroy, and the remaining arguments are ignored.
    // Absolute timers always get one expiration.
    if (duration == 0) {
      this.expirations = 1;
      this.destroy = true;
    } else {
      this.absolute = isAbsolute;
      this.expirations = absolute ? 1 : expirations;
      this.destroy = destroyOnExpire;
      this.restartOnUpdate = restartOnUpdate;
    }
  }

  /**
   * Timer that attaches to the entry the timer attached to another entry.
   */
  public FastCacheTimer() {
    useSameTimer = true;
    restartOnUpdate = true;
  }

  /**
   * Builds a timer from the packed bits used by getTimerFlags and getTimerObject.
   */
  FastCacheTimer(int duration, int bits, int timeLeft) {
    this.duration = duration;
    this.timeLeft = timeLeft;
    timerActive = (bits & FC_TIMACTIVE) != 0;
    absolute = (bits & FC_ABSOLUTE) != 0;
    destroy = (bits & FC_DESTROY) != 0;
    restartOnUpdate = (bits & FC_NO_RESTART) == 0;
    expirations = bits & FC_TIMCOUNT_MASK;
  }

  static int getDuration(FastCacheTimer timer) {
    if (timer == null) {
      return 0;
    }
    return timer.getDuration();
  }

  /**
   * Returns the (non-negative) duration of the timer, in seconds.
   * 
   * @return the timer's duration
   */
  public int getDuration() {
    return duration;
  }

  /**
   * Sets the timer's duration.
   * 
   * @param dur
   *          the (non-negative) duration of the timer, in seconds
   */
  public void setDuration(int dur) {
    this.duration = dur;
  }

  static int getTimerFlags(FastCacheTimer timer) {
    if (timer == null) {
      return 0;
    }
    return timer.getTimerFlags();
  }

  int getTimerFlags() {
    // Example: an active relative destroying timer with 3 expirations gives 0x10000|0x40000|3 =
    // 0x50003. Counts above 65535 lose their high bits.
    int value = expirations & FC_TIMCOUNT_MASK;
    if (timerActive) {
      value |= FC_TIMACTIVE;
    }
    if (absolute) {
      value |= FC_ABSOLUTE;
    }
    if (destroy) {
      value |= FC_DESTROY;
    }
    if (!restartOnUpdate) {
      value |= FC_NO_RESTART;
    }
    if (useSameTimer) {
      value |= FC_SAME_TIMER;
    }
    return value;
  }

  /**
   * Returns the remaining time before the timer times out, in seconds
   * (non-negative).
   */
  public int getTimeLeft() {
    return timeLeft;
  }

  /**
   * Returns the number of times this timer must expire before the entry times
   * out.
   * 
   * @return the number of expirations
   */
  public int getNumberOfExpirations() {
    return expirations;
  }

  /**
   * Sets the number of times this timer must expire before the entry times
   * out.
   * 
   * @param expirations
   *          the number of expirations
   */
  public void setNumberOfExpirations(int expirations) {
    this.expirations = expirations;
  }

  /**
   * Returns <code>true</code> if this is an absolute timer, <code>false</code>
   * if it is a relative timer.
   * 
   * @return <code>true</code> if this is an absolute timer,
   *         <code>false</code> otherwise
   */
  public boolean isAbsolute() {
    return absolute;
  }

  /**
   * Returns <code>true</code> if this is a relative timer, <code>false</code>
   * if it is an absolute timer.
   * 
   * @return <code>true</code> if this is a relative timer, <code>false</code>
   *         otherwise
   */
  public boolean isRelative() {
    return !absolute;
  }

  /**
   * Tells whether the entry to which this timer is attached will be deleted
   * when this timer expires.
   * 
   * @return <code>true</code> if the entry will be deleted when the timer
   *         expires, <code>false</code> otherwise
   */
  public boolean willDestroy() {
    return destroy;
  }

  /**
   * Tells whether this timer will become a permanent timer when it expires.
   * 
   * @return <code>true</code> if the entry to which this timer is attached
   *         will have a permanent timer when this timer expires,
   *         <code>false</code> otherwise
   */
  public boolean willBecomePermanent() {
    // An inactive timer never becomes permanent, even when destroy is false.
    if (!timerActive) {
      return false;
    }
    return !this.destroy;
  }

  /**
   * Returns <code>true</code> if this is a relative timer that will be
   * restarted whenever the entry to which this timer is attached is modified.
   * 
   * @return <code>true</code> if this is a relative timer that will be
   *         restarted every time the entry is modified, <code>false</code>
   *         otherwise
   */
  public boolean isRestartedOnUpdate() {
    return restartOnUpdate && !absolute;
  }

}
