package com.caltarex.fc;

/**
 * Exception thrown during cache operations.
 */
public class FCException extends Exception {

  /**
   * This constant indicates a unspecified exception.
   */
  public final static int EXC_UNSPECIFIED = 1;

  /**
   * This constant indicates a connection problem.
   */
  public final static int EXC_CONNECTION = 2;

  /**
   * This constant indicates an invalid table. This error is thrown when trying to access an unknown table.
   */
  public final static int EXC_INVALID_TABLE = 3;

  /**
   * This constant indicates an invalid key to access the data cache.
   */
  public final static int EXC_INVALID_KEY = 4;

  /**
   * This constant indicates that the operation requested is not implemented by the cache.
   */
  public final static int EXC_UNSUPPORTED_CMD = 5;

  /**
   * This constant indicates that a write operation failed because we tried to write on a read-only entry.
   */
  public final static int EXC_READ_ONLY = 6;

  /**
   * Creates a new FCException with a specified error code.
   * 
   * @param code The error code (one of EXC_* constants).
   */
  public FCException(int code) {
    this.code = code;
  }

  public FCException(int code, Throwable e) {
    super(e);
    this.code = code;
    this.message = e.getMessage();
  }

  /**
   * Returns the exception error code.
   * 
   * @return the error code describing this exception.
   */
  public int getCode() {
    return code;
  }

  public String getMessage() {
    // A code maps to codeStrings[code - 1], so the EXC_* constants 1 to 6 give "Unspecified"
    // through "Read Only". Any code outside 1..length gets generic text instead; for example, 7
    // gives "Database Error Code (7)".
    if (code <= 0 || code > codeStrings.length)
      return "Database Error Code (" + code + ")";
    return codeStrings[code - 1];
  }

  /*************************************************************************
   * Data
   *************************************************************************/

  private int code;
  private String message;

  /**
   * The order must follow the EXC_* values: entry i holds the text for code i + 1.
   */
  private static final String[] codeStrings = new String[] { "Unspecified", "Connection error", "Invalid table", "Invalid key", "Unsupported command", "Read Only" };
}
