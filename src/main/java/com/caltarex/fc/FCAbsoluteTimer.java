package com.caltarex.fc;

/**
 * This timer is an absolute date that can be set for any {@link FCEntry entry}, i.e. associated to the {@link FCEntry#setFCTimer(byte[] value, FCTimer timer)
 * entry} . When the current date of the system is greater than the given date, the timer expires.
 */
public class FCAbsoluteTimer
implements FCTimer {
  
  /**
   * This constant represents the {@link FCTimer#getType() type} of a FCAbsoluteTimer.
   */
  public final static int TYPE = 1;

  /**
   * Creates a new FCAbsoluteTimer with the given expiration date. The expiration date is the target date that will expire the timer. 
   *
   * @param expirationDate the date (expressed as the number of milliseconds since January 1, 1970, 00:00:00 GMT) when the timer will expire.
   * @param destroyOnExpire Indicates if the entry the timer is attached to has to be destroyed if the timer expires.
   * @exception IllegalArgumentException Indicates that the arguments are not correct:
   * <ul>
   * <li>The date is invalid (negative or zero) </li>
   * </ul>
   */
  public FCAbsoluteTimer(long expirationDate, boolean destroyOnExpire) {
    // Zero and negative dates are rejected, so a stored date is always at least 1 ms after the
    // epoch.
    if (expirationDate <= 0)
      throw new IllegalArgumentException("Invalid date : " + expirationDate);
    this.date = expirationDate;
    // The remaining time is taken once, against the clock at construction, and is negative if the
    // date is already past; afterwards only setTimeLeft changes it.
    this.left = date - System.currentTimeMillis();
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

  /**
   * Returns the expiration date of the timer.
   * 
   * @return the expiration date (expressed as the number of milliseconds since January 1, 1970, 00:00:00 GMT) of the timer.
   */
  public long getExpirationDate() {
    return date;
  }

  public int getEventsLeft() {
    // An absolute timer has a single event, so one event remains until setTimeLeft reports none
    // left.
    return (expired ? 0 : 1);
  }

  public long getTimeToNextEvent() {
    // With a single event, the next event and the expiration are the same moment.
    return left;
  }

  public long getTimeToExpiration() {
    return left;
  }

  public boolean isExpired() {
    return expired;
  }

  public void setTimeLeft(long timeLeft, int eventsLeft) {
    this.left = timeLeft;
    // Only a count of exactly zero marks expiry; any other count, including a negative one, leaves
    // the timer live.
    this.expired = (eventsLeft == 0);
  }

  public String toString() {
    return "FCAbsoluteTimer[date=" + date + ", left=" + left + ", destroy=" + destroy + ", expired=" + expired + "]";
  }

  /*************************************************************************
   * Data
   *************************************************************************/

  private long date;
  private long left;
  private boolean destroy;
  private boolean expired;
}
