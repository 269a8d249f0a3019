package com.caltarex.dbase.api;

/**
 * Class used to return exceptions or error codes from the other classes in
 * the com.caltarex.dbase.api package. The exception contains an error code that
 * can be one of the constants defined in the FCConstants interface, or a
 * positive number that echoes the error code returned by the database in an
 * unmapped message.
 */
public class FastCacheException extends Exception implements FCConstants {

  /**
   * Indexed by the absolute value of codes 0 to -29. getMessage relies on this order.
   */
  private static final String codeStrings[] = {
      "Command successfully completed",
      "Unknown command code",
      "Invalid command format",
      "Invalid or unknown table identifier",
      "Command requires a key, none provided",
      "Attempt to write a read-only entry",
      "Entry already exists",
      "Requested entry not found",
      "Cannot lock an auto-clear entry",
      "Entry to lock is already locked",
      "Entry to unlock is not locked",
      "No list operation in progress or list empty",
      "Unexpected command received",
      "Invalid expiration timer value for this command",
      "Unable to take database snapshot",
      "Hello exchange not done yet",
      "Hello exchange already done", "Unsupported API version",
      "Unknown client identifier", "Client identifier already connected",
      "Operation only accepted on master database",
      "Operation only accepted on slave database", "Listener context not found",
      "Listener context already active", "Socket error",
      "Error accessing backup file",
      "Unable to generate unique key from pattern",
      "Invalid parameter combination",
      "Command not possible on listener socket",
      "Unable to retrieve database addressing information" };

  private int code;
  private String message = null;

  /**
   * Creates a new exception with the given error code. See the FCConstants
   * interface for the definition of the possible values of this code.
   * 
   * @param code
   *          the error code
   */
  public FastCacheException(int code) {
    this.code = code;
  }

  public FastCacheException(String message) {
    // Code 30 is positive, so getMessage returns this message text alone.
    this.code = 30;
    this.message = message;
  }

  public FastCacheException(int code, Throwable cause) {
    super(cause);
    this.code = code;
    // cause must be non-null, since its message is read here.
    this.message = cause.getMessage();
  }

  /**
   * Returns the error code associated with this exception.
   * 
   * @return the error code
   */
  public int getCode() {
    return code;
  }

  /**
   * Returns a textual description of the exception, based on its code.
   * 
   * @return a textual description
   */
  @Override
  public String getMessage() {
    StringBuffer sb = new StringBuffer();
    // Positive codes show only the stored message. StringBuffer appends "null" when none was set.
    if (code > 0) {
      sb.append(this.message);
    } else if (Math.abs(code) > 29) {
      sb.append("Unknown error code (");
      sb.append(code);
      sb.append(")");
    } else {
      sb.append(codeStrings[Math.abs(code)]);
      if (this.message != null) {
        sb.append(" (");
        sb.append(this.message);
        sb.append(")");
      }
    }
    return sb.toString();
  }

}
