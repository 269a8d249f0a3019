package com.caltarex.fc;

/**
 * This timer is a relative date that can be set for any {@link FCEntry entry}, i.e. associated to the {@link FCEntry#setFCTimer(byte[] value, FCTimer timer)
 * entry} . It is based on a time period, and optionally on a number of iterations.
 * <p>
 * After the last event, the timer has expired, and the {@link #isExpired() isExpired} method returns <code>true</code>.
 * </p> 
 * <p>
 * The user can also decide to infinitely launch a same period, by setting the iterations to <code>-1</code>.
 * Such a timer never expires since iterations is infinite.
 * </p>
 * @see FCTimer#getTimeToExpiration()
 * @see FCTimer#isExpired()
 * @see FCTimer#setTimeLeft
 * @see FCTimer#getType()
 */
public class FCRelativeTimer implements FCTimer {

  /**
   * This constant represents the {@link FCTimer#getType() type} of a FCRelativeTimer.
   */
  public final static int TYPE = 2;

  /**
   * Creates a new FCRelativeTimer. All times are expressed in milliseconds.
   * 
   * @param period the period in milliseconds between to events.
   * @param iterations The number of iterations of this period. Can be <code>-1</code> to mean infinity.
   * @param destroyOnExpire Indicates if the entry the timer is attached to has to be destroyed if the timer expires.
   * @param restartOnUpdate Indicates if the timer has to be restarted to its maximum value if the entry it is associated to is updated.
   *
   * @exception IllegalArgumentException Indicates that the arguments are not correct:
   * <ul>
   * <li>Negative period</li>
   * <li>null period but number of iterations different from one</li>
   * <li>invalid iterations (<= 0 and != -1)</li>
   * </ul>
   */
  public FCRelativeTimer(long period, int iterations, boolean destroyOnExpire, boolean restartOnUpdate) {
    // Accepted shapes: a positive period with a positive or -1 iteration count, or a zero period
    // with exactly one iteration.
    if (period < 0)
      throw new IllegalArgumentException("Invalid period : " + period);
    // A zero period is allowed only as a single event, so a zero period with many or infinite
    // iterations is rejected.
    if (period == 0 && iterations != 1)
      throw new IllegalArgumentException("Invalid iterations : " + iterations);
    // Besides the -1 infinite marker, only positive counts pass; 0 and the other negatives throw.
    if (iterations <= 0 && iterations != -1)
      throw new IllegalArgumentException("Invalid iterations : " + iterations);
    // The remaining state starts full: the first event is one whole period away and every
    // iteration is still pending.
    this.period = period;
    periodLeft = period;
    this.iterations = iterations;
    iterationsLeft = iterations;
    this.restartOnUpdate = restartOnUpdate;
    this.destroy = destroyOnExpire;
  }

  /*************************************************************************
   * Timer interface
   *************************************************************************/

  public int getType() {
    return TYPE;
  }

  public boolean destroyOnExpire() {
    return destroy;
  }

  public boolean isExpired() {
    // An infinite timer starts with -1 iterations left, so it only counts as expired once
    // setTimeLeft stores 0.
    return (iterationsLeft == 0);
  }

  /**
   * Returns the total duration of the timer. That's equal to the period multiplied by the number of iterations.
   * 
   * @return the total duration of the timer expressed in milliseconds.
   */
  public long getTotalDuration() {
    // With -1 iterations the product is the negated period; for example, a 1000 ms period gives
    // -1000.
    return period * iterations;
  }

  /**
   * Returns the period between two iterations of the timer.
   * 
   * @return the period between two iterations of the timer expressed in milliseconds.
   */
  public long getPeriod() {
    return period;
  }

  /**
   * Returns the number of iterations of this timer.
   * 
   * @return the number of iterations of this timer, or <code>-1</code> if the number of iterations is infinite.
   */
  public int getIterations() {
    return iterations;
  }

  /**
   * Returns <code>true</code> if the timer has to be restarted to its maximum value if the entry it is associated to is updated.
   * 
   * @return <code>true</code> if the timer has to be restarted, <code>false</code> otherwise.
   */
  public boolean restartOnUpdate() {
    return restartOnUpdate;
  }

  public int getEventsLeft() {
    return iterationsLeft;
  }

  public long getTimeToNextEvent() {
    return periodLeft;
  }

  /**
   * Returns the remaining time to expire the timer. This is the time left before the next iteration of the timer, plus the total time corresponding to all the remaining iterations.
   * If the iterations are infinite, returns <code>-1</code> since the timer never expires.
   * 
   * @return the time to the next iteration and all remaining iterations.
   */
  public long getTimeToExpiration() {
    // The infinite case is tested first, so -1 is returned whatever counts setTimeLeft has stored.
    if (iterations == -1)
      // The timer is infinite, so we don't know when it's going to expire !
      return -1;
    if (iterationsLeft == 0)
      return 0;
    // The int count is widened to long before multiplying. For example, 3 iterations left, a 1000
    // ms period and 400 ms to the next event give 2 * 1000 + 400 = 2400 ms.
    return (iterationsLeft - 1) * period + periodLeft;
  }

  public void setTimeLeft(long timeLeft, int eventsLeft) {
    this.periodLeft = timeLeft;
    // Both values are stored as given, with none of the constructor's range checks.
    this.iterationsLeft = eventsLeft;
  }

  public String toString() {
    return "FCRelativeTimer[period=" + period + ", iterations=" + iterations + ", periodLeft=" + periodLeft + ", iterationsLeft=" + iterationsLeft + ", destroy=" + destroy + ", restartOnUpdate=" + restartOnUpdate + "]";
  }

  /*************************************************************************
   * Data
   *************************************************************************/

  private long period;
  private int iterations;
  private boolean restartOnUpdate;
  private boolean destroy;
  private long periodLeft;
  private int iterationsLeft;
}
