package com.caltarex.dbase.api;

/**
 * FastCache constants
 * 
 */
public interface FCConstants {

	public static final int FC_LISTENER_EVENTS_MAXSIZE = 500000;

	// Some internal return codes
	public static final int FC_OK = 0; // Ok
	/**
	 * Every code except FC_OK is negative.
	 */
	public static final int FC_UNKCMD = -1; // Unknown command
	public static final int FC_INVCMD = -2; // Invalid command
	public static final int FC_TABLEID = -3; // Invalid table id
	public static final int FC_NOKEY = -4; // No key case not supported
	public static final int FC_RDONLY = -5; // Read only server
	public static final int FC_EXISTS = -6; // Key already exists
	public static final int FC_NOTFOUND = -7; // No such entry
	public static final int FC_AUTOCLEAR = -8; // Autoclear failed
	public static final int FC_LOCKAGAIN = -9; // Can't exclusively lock lock shared
	public static final int FC_NOLOCK = -10; // Not found during lock()
	public static final int FC_NOLIST = -11; // No such list Id
	public static final int FC_UNEXPECTED = -12; // Unexpected response
	public static final int FC_INVTIMER = -13; // Invalid timer
	public static final int FC_SNAPSHOT = -14; // Updating snapshot not supported
	public static final int FC_NOHELLO = -15; // Hello not received; no post hello
																						// request
	public static final int FC_HELLOAGAIN = -16; // Hello alreay received; no more
																								// hello request
	public static final int FC_APIVERSION = -17; // API version mismatch
	public static final int FC_UNKCLID = -18; // Unknown client Id
	public static final int FC_CLIDAGAIN = -19; // Client Id alreay received
	public static final int FC_REQMASTER = -20; // Request only slave
	public static final int FC_REQSLAVE = -21; // Request only master
	public static final int FC_NOLISTEN = -22; // Not listening; no getEvent()
																							// request
	public static final int FC_ACTLISTEN = -23; // Already listening; invalid
																							// listen request
	public static final int FC_SOCKERR = -24; // Socket error
	public static final int FC_FILEACCESS = -25; // File access error
	public static final int FC_NOPATTERN = -26; // No such list match criteria
	public static final int FC_PARAM = -27; // Invalid parameter
	public static final int FC_LISTENER = -28; // Listner error
	public static final int FC_ADDRESS = -29; // Invalid address

	// Some table Ids
	public static final int FC_APPIDS_ID = 0;
	public static final int FC_SYSAUTH_ID = 1;
	public static final int FC_SYSAPPL_ID = 2;
	public static final int FC_SYSPROP_ID = 3;
	public static final int FC_SYSCONF_ID = 4;
	public static final int FC_SYSKEYS_ID = 5;
	public static final int FC_PLUGINS_ID = 6;
	public static final int FC_IPC_ID = 7;
	/**
	 * Table ids are not contiguous, and 42 sits out of order. A new id must differ from every one
	 * listed.
	 */
	public static final int FC_SESSION_IPC_ID = 42 ;
	public static final int FC_SYSMON_ID = 10;
	public static final int FC_SYSADDR_ID = 11;
	public static final int FC_AUTOAPP_ID = 13;
	public static final int FC_MESSAGE_ID = 14;
	public static final int FC_SYSTEM_ID = 15;
	public static final int FC_INSTANCE_ID = 16;
	public static final int FC_SYSHOSTS_ID = 17;

	public static final int FC_NOTABLE_ID = 0x1000;

	// Some limits
	public static final int FC_NO_DELAY = 0;
	/**
	 * 0x7FFFFFFF is Integer.MAX_VALUE. FC_MAX_DELAY, 0x0FFFFFFF, is 268435455.
	 */
	public static final int FC_NULL_DELAY = 0x7FFFFFFF;
	public static final int FC_MAX_DELAY = 0x0FFFFFFF;
	/**
	 * As an int, 0x80000000 is Integer.MIN_VALUE, -2147483648, not a positive number.
	 */
	public static final int FC_NO_REMOVAL = 0x80000000;

	// Events
	public static final int FC_CREATE_EVT = 0x01;
	public static final int FC_UPDATE_EVT = 0x02;
	public static final int FC_REMOVE_EVT = 0x04;
	public static final int FC_TIMER_EVT = 0x10;
	/**
	 * 0x17 is CREATE 0x01 | UPDATE 0x02 | REMOVE 0x04 | TIMER 0x10, leaving out LIST, LISTDONE and
	 * SKIP_VALUE. Event values are single bits, so masks for listen are built with |.
	 */
	public static final int FC_ALL_EVT = 0x17;
	public static final int FC_LIST_EVT = 0x20;
	public static final int FC_LISTDONE_EVT = 0x40;
	public static final int FC_SKIP_VALUE = 0x80;
	public static final int FC_MIN_RANDKEY = 0x4;

	// Server Log Levels
	public static final int FC_LOG_EMERG = 0;
	/**
	 * Lower numbers are more severe, from EMERG 0 to DEBUG 7.
	 */
	public static final int FC_LOG_ALERT = 1;
	public static final int FC_LOG_CRIT = 2;
	public static final int FC_LOG_ERR = 3;
	public static final int FC_LOG_WARNING = 4;
	public static final int FC_LOG_NOTICE = 5;
	public static final int FC_LOG_INFO = 6;
	public static final int FC_LOG_DEBUG = 7;

	// Master/Slave Synchronization Opcodes
	public static final int FC_SYNC = 0x00;
	/**
	 * These opcodes run in sequence from 0x00 to 0x0C and cannot be combined, unlike the ENT_ and
	 * MGMT_ values below.
	 */
	public static final int FC_ALIVE = 0x01;
	public static final int FC_HELLO = 0x02;
	public static final int FC_SETENTRY = 0x03;
	public static final int FC_COUNTKEYS = 0x04;
	public static final int FC_LISTINIT = 0x05;
	public static final int FC_LISTENT = 0x06;
	public static final int FC_LISTDONE = 0x07;
	public static final int FC_ADDCRIT = 0x08;
	public static final int FC_LISTEN = 0x09;
	public static final int FC_LISTENCANCEL = 0x0A;
	public static final int FC_MANAGE = 0x0B;
	public static final int FC_CERTIFICATE = 0x0C;

	// Synchronization Entry Operations
	public static final int ENT_CREATE = 0x01;
	/**
	 * ENT_ and MGMT_ values are single bits, so they can be OR-ed together.
	 */
	public static final int ENT_REMOVE = 0x02;
	public static final int ENT_UPDATE = 0x04;
	public static final int ENT_TIMER = 0x08;
	public static final int ENT_GET = 0x10;
	public static final int ENT_LOCK = 0x20;
	public static final int ENT_UNLOCK = 0x40;

	// Management Operations
	public static final int MGMT_FLUSH = 0x01;
	public static final int MGMT_SNAP = 0x02;
	public static final int MGMT_TRACE = 0x04;
	public static final int MGMT_BACKUP = 0x08;
	public static final int MGMT_SHUTDOWN = 0x10;
	public static final int MGMT_DUMPMEM = 0x20;
	
	// Defined values for the slave preference
	public static final int USE_MASTER = 0 ;
	public static final int USE_SLAVE = 1 ;
	public static final int USE_ANY = 2 ;
	
	public static final String FC_PROPFILE = "dbCache.properties";

	// Tracer
	Tracer tracer = new Tracer() ;
}
