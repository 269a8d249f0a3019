package com.caltarex.fc;

/**
 * This class represents a timer that can be set on any {@link FCEntry Fastcache's entry} to know when it should be invalidated.
 * <br>
 * Two kinds of timers are available:
 * <ul>
 * <li>{@link FCAbsoluteTimer FCAbsoluteTimer}: this timer expires when the date, given during the creation, reaches (or exceeds) the system date.
 * <li>{@link FCRelativeTimer FCRelativeTimer}: this timer expires after a given period with a given number of iterations.
 * </ul>
 * <br>
 * You can calculate the remaining time before the expiration by calling the {@link #getTimeToExpiration getTimeToExpiration()} method,
 * and store a new state by using the {@link #setTimeLeft setTimeLeft(long,int)} method with the time remaining before the next event and the rest of iterations left.
 * <p>
 * All timer values are expressed in milliseconds.
 * </p>
 */
public interface FCTimer {

  /**
   * Get the type of this timer.
   * 
   * @return The type of this timer.
   */
  public int getType();

  /**
   * Returns the time left before the next event.
   * 
   * @return the time left before the next event.
   */
  public long getTimeToNextEvent();

  /**
   * Returns the time left before the last event. This corresponds to the time left before the timer expiration.
   * 
   * @return the time left before the timer expiration.
   */
  public long getTimeToExpiration();

  /**
   * Get the events left for this timer.
   * 
   * @return the number of events left.
   */
  public int getEventsLeft();

  /**
   * If the timer has not expired, <code>false</code> is returned. When the timer has expired, <code>true</code> is returned.
   * 
   * @return <code>true</code> if the timer has expired, <code>false</code> if not.
   */

  public boolean isExpired();

  /**
   * Indicates if the data associated to this timer has to be automatically destroyed when the timer expires.
   * 
   * @return <code>true</code> if the data has to be destroyed, <code>false</code> if not.
   */
  public boolean destroyOnExpire();

  /**
   * Sets the time left of this timer and the number of events left.
   */
  public void setTimeLeft(long timeLeft, int eventsLeft);
}
