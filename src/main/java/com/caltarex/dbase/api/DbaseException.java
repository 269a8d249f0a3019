/*
 * Carries a database error status together with an optional message, using the negative DB_ codes.
 * The constructor that takes a FastCacheException translates FastCache codes into these statuses.
 * getString turns a status into text, preferring the exception message and otherwise looking up
 * statusStrings by the absolute value of the status; toString returns the same text.
 */
package com.caltarex.dbase.api;

/**
 * Defines the exception thrown when an error happens during communications
 * with a database server.
 */

public class DbaseException extends Exception {

	public static final int DB_OK = 0;
	public static final int DB_MEMORY = -1;
	public static final int DB_SOCK_OPEN = -2;
	public static final int DB_HOST_NAME = -3;
	public static final int DB_SOCK_CONNECT = -4;
	public static final int DB_SOCK_WRITE = -5;
	public static final int DB_SOCK_READ = -6;
	public static final int DB_BUF_SIZE = -7;
	public static final int DB_NO_KEY = -8;
	public static final int DB_DATASIZE = -9;
	public static final int DB_SMALL_KEY = -10;
	public static final int DB_LARGE_KEY = -11;
	public static final int DB_LARGE_VALUE = -12;
	public static final int DB_NOT_FOUND = -13;
	public static final int DB_EXISTS = -14;
	public static final int DB_INV_APPLID = -15;
	public static final int DB_NO_APPLID = -16;
	public static final int DB_KEY_SIZE = -17;
	public static final int DB_UNKEVENT = -18;
	public static final int DB_NOEVENT = -19;
	public static final int DB_INV_LOCK = -20;
	public static final int DB_LOCK_AGAIN = -21;
	public static final int DB_NO_LOCK = -22;
	public static final int DB_DECRYPT = -23;
	public static final int DB_READ_ONLY = -24;
	public static final int DB_NO_LIST = -25;
	public static final int DB_SOCK_TIMER = -26;
	public static final int DB_AUTOCLEAR = -27;
	public static final int DB_ADDRESS = -28;
	public static final int DB_NO_PATTERN = -29;
	public static final int DB_INV_PATTERN = -30;
	public static final int DB_UNK_COMMAND = -31;

	/**
	 * Largest absolute status that has a text in statusStrings. The table has 32 entries, so index
	 * 31 matches DB_UNK_COMMAND (-31).
	 */
	private static final int LAST_STATUS = 31;

	/**
	 * Indexed by the absolute status: index 0 is the text for DB_OK and index 13 the text for
	 * DB_NOT_FOUND (-13), so the order must follow the constant values.
	 */
	private static final String[] statusStrings = { "Success", "Memory allocation failure", "Unable to open socket to the database engine",
			"Unable to find IP address from host name", "Unable to connect socket to the database engine", "Write error on database engine socket",
			"Read error on database engine socket", "Buffer provided for Get or GetKey too small for returned data", "Command requires a key",
			"Inconsistent data size for key and value sizes", "Requested key is too small", "Requested key is too large", "Requested value is too large",
			"Requested key not present in the database", "Requested key already present in the database", "Application identifier does not exist",
			"Application identifier not defined yet", "Returned key does not have the proper size", "Unknown event selection bits",
			"No event selected for listen command", "Invalid lock setting request", "Lock is already set", "Lock is not set",
			"Unable to decrypt entry", "Entry is read-only", "No list operation in progress", "Socket read timout", "Attempt to lock an autoclear entry",
			"Unable to retrieve database addressing information", "No available key for selected pattern", "Specified pattern is empty or has no free byte",
			"Unknown command code" };

	/**
	 * Creates a new DbaseException instance from a FastCacheException. The
	 * status is derived according to the mapping between FastCache and Dbase
	 * error codes.
	 */
	public DbaseException(FastCacheException from) {
		// The message is the FastCache exception's text, so for every status produced here,
		// getString returns that text rather than the table entry.
		super(from.toString());
		switch (from.getCode()) {
		case FCConstants.FC_ADDRESS:
			this.status = DB_ADDRESS;
			break;
		case FCConstants.FC_NOPATTERN:
			this.status = DB_NO_PATTERN;
			break;
		case FCConstants.FC_SOCKERR:
			this.status = DB_SOCK_READ;
			break;
		case FCConstants.FC_UNEXPECTED:
			this.status = DB_UNK_COMMAND;
			break;
		case FCConstants.FC_NOLIST:
			this.status = DB_NO_LIST;
			break;
		case FCConstants.FC_NOLOCK:
			this.status = DB_NO_LOCK;
			break;
		case FCConstants.FC_LOCKAGAIN:
			this.status = DB_LOCK_AGAIN;
			break;
		case FCConstants.FC_AUTOCLEAR:
			this.status = DB_AUTOCLEAR;
			break;
		case FCConstants.FC_NOTFOUND:
			this.status = DB_NOT_FOUND;
			break;
		case FCConstants.FC_EXISTS:
			this.status = DB_EXISTS;
			break;
		case FCConstants.FC_RDONLY:
			this.status = DB_READ_ONLY;
			break;
		case FCConstants.FC_NOKEY:
			this.status = DB_NO_KEY;
			break;
		case FCConstants.FC_TABLEID:
			this.status = DB_INV_APPLID;
			break;
		default:
			// Unmapped FastCache codes get the positive status 32 (LAST_STATUS + 1), which
			// getString reports through the message.
			this.status = LAST_STATUS + 1;
			break;
		}
	}

	/**
	 * Creates a new DbaseException instance with the given status.
	 */
	public DbaseException(int status) {
		super();
		this.status = status;
	}

	/**
	 * Creates a new DbaseException instance with the given status and
	 * description.
	 */
	public DbaseException(int status, String desc) {
		super(desc);
		this.status = status;
	}

	private int status;

	/**
	 * Returns the error status within the exception.
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Returns the error status as a String object.
	 */
	public String getString() {
		// Positive statuses have no table entry. For example, status 32 returns the message, or
		// returns "No error reported" when the int-only constructor left the message null.
		if (this.status > 0) {
			if (getMessage() == null)
				return "No error reported";
			else
				return getMessage();
		}
		// Statuses below -31 are reported by number, for example -40 gives "Unknown error code
		// (-40)"; this check also keeps the array index in range.
		if (Math.abs(status) > LAST_STATUS)
			return "Unknown error code (" + this.status + ")";
		// Status 0 with no message returns "Success".
		if (getMessage() == null)
			return statusStrings[Math.abs(this.status)];
		else
			return getMessage();
	}

	public String toString() {
		return getString();
	}
}
