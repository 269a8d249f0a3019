package com.caltarex.dbase.api;

import java.util.Vector;

/**
 * DbaseLibSafe is a simplified DbaseLib.
 * 
 * DbaseLibSafe offers a Map like API.
 */
public class DbaseLibSafe implements DbaseConstants {

	/**
	 * The arguments are host, port, table id, max idle time, "get" or "put", key, and an optional
	 * value. Host and port are stored but not used to connect.
	 */
	public static void main(String[] args) throws Exception {
		if ((args.length != 6) && (args.length != 7)) {
			// A wrong argument count exits with status 1. An unknown command only prints the usage
			// and returns normally.
			usage();
			System.exit(1);
		}
		// A non-numeric port, table id or max idle time throws before the try block, so close() is
		// not reached.
		DbaseLibSafe dbaseLib = new DbaseLibSafe(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), true, true);
		try {
			String cmd = args[4];
			String key = args[5];
			if (cmd.equalsIgnoreCase("put")) {
				// Without a value, put passes null, which removes the key.
				if (args.length == 7)
					dbaseLib.put(key, args[6].getBytes(), true);
				else
					dbaseLib.put(key, null, true);
				System.out.println("Done");
			} else if (cmd.equalsIgnoreCase("get")) {
				// With ignoreTimeout set, DB_NOT_FOUND is swallowed and the value is printed as
				// null.
				byte[] b = dbaseLib.get(key, true);
				System.out.println("value is: " + ((b != null) ? new String(b) : null));
			} else {
				usage();
			}
		} finally {
			// This runs however the try block ends, so the lib is disconnected after every
			// command.
			dbaseLib.close();
		}
	}

	/**
	 * Instantiate a new DbaseLibSafe bound to the given table.
	 * 
	 * @param tableId the id of the table to connect to
	 */
	public DbaseLibSafe(int tableId) {		
		// No address, port -1 and maxIdleTime -1. The -1 becomes the timer for map-like puts until
		// setMaxAge changes it.
		this(null, -1, tableId, -1);
	}

	/**
	 * Instantiate a new DbaseLibSafe bound to the table described by the given
	 * parameters.
	 * 
	 * @param addr unused
	 * @param port unused
	 * @param tableId the id of the table to connect to
	 * @param maxIdleTime the maximum time the data may stay in the Dbase when
	 *          unused
	 */
	public DbaseLibSafe(String addr, int port, int tableId, int maxIdleTime) {
		this(addr, port, tableId, maxIdleTime, true, true);
	}

	/**
	 * Instantiate a new DbaseLibSafe bound to the table described by the given
	 * parameters.
	 * 
	 * @param addr unused
	 * @param port unused
	 * @param tableId the id of the table to connect to
	 * @param maxIdleTime the maximum time the data may stay in the Dbase when
	 *          unused
	 * @param isThreadSafe the thread safe flag
	 * @param retryOnConnectErrors the retry flag, only stored
	 */
	public DbaseLibSafe(String addr, int port, int tableId, int maxIdleTime,
        boolean isThreadSafe, boolean retryOnConnectErrors) {
		this.addr = addr;
		this.port = port;
		this.id = tableId;
		this.maxAge = maxIdleTime;
		this.retryOnConnectErrors = retryOnConnectErrors;
		setThreadSafe(isThreadSafe);
		this.dbase = new DbaseLib(this.id);
		// Connection errors are swallowed and the object is still built. Later calls fail with
		// NullPointerException until connect() is called again and succeeds.
		try {
			this.connect();
		} catch (Exception e) {
		}
	}

	/**
	 * Connects to a distributed database.
	 * 
	 * @param addr unused
	 * @param port unused
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void connect(String addr, int port) throws DbaseException {
		this.dbase.connect(addr, port);
	}

	/**
	 * Connects to a distributed database.
	 * 
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void connect() throws DbaseException {
		// The stored addr and port are passed on, but DbaseLib ignores them.
		this.dbase.connect(addr, port);
	}

	/**
	 * This method is no more needed and does nothing.
	 * 
	 * @param clientTimer unused
	 */
	public void setTimer(int clientTimer) {
		this.dbase.setTimer(clientTimer);
	}

	/**
	 * @return true if this lib is connected
	 */
	public boolean isConnected() {
		return this.dbase.isConnected();
	}

	/**
	 * Stores a new entry in the distributed database.
	 * 
	 * @param uniqueId key of the entry
	 * @param value value of the entry
	 * @param clientTimer timer to associate with the entry
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void put(byte[] uniqueId, byte[] value, int clientTimer) throws DbaseException {
		this.dbase.put(uniqueId, value, clientTimer);
	}

	/**
	 * Creates a unique key for this entry.
	 * 
	 * @param prefix prefix of the new generated key
	 * @param value value associated with the new key
	 * @param clientTimer timer in second to associate with this entry
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return the generated key
	 */
	public byte[] getKey(byte[] prefix, byte[] value, int clientTimer) throws DbaseException {
		return this.dbase.getKey(prefix, value, clientTimer);
	}

	/**
	 * Creates a unique key for this entry.
	 * 
	 * @param keyLength number of characters for the new key
	 * @param value value associated with the new key
	 * @param clientTimer timer in second to associate with this entry
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return the generated key
	 */
	public byte[] getKey(int keyLength, byte[] value, int clientTimer) throws DbaseException {
		// The new array is zero-filled, so DbaseLib finds a zero in the first position and makes a
		// key with no prefix, keyLength bytes long. keyLength must be at least 1, or the write to
		// index 0 throws. For example, keyLength 8 gives an 8-character key.
		byte[] prefix = new byte[keyLength] ;
		prefix[0] = 0 ;
		return getKey(prefix, value, clientTimer) ;
	}

	/**
	 * Permits to know how many entries do match a given pattern
	 * 
	 * @param pattern the pattern to find
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return nb of found entries
	 */
	public int countPatternKeys(byte[] pattern) throws DbaseException {
		return this.dbase.countPatternKeys(pattern);
	}

	/**
	 * @param uniqueId key of the entry we want
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return value of the specified key
	 */
	public byte[] get(byte[] uniqueId) throws DbaseException {
		return this.dbase.get(uniqueId);
	}

	/**
	 * @param uniqueId key of the entry we want
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return true if the entry exists
	 */
	public boolean check(byte[] uniqueId) throws DbaseException {
		return this.dbase.check(uniqueId);
	}

	/**
	 * Updates an existing entry key with a given value
	 * 
	 * @param uniqueId UTF-8 key of the entry
	 * @param value value to associates with the key
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void update(byte[] uniqueId, byte[] value) throws DbaseException {
		this.dbase.update(uniqueId, value);
	}

	/**
	 * Updates/Stores a new entry key with a given value
	 * 
	 * @param uniqueId UTF-8 key of the entry
	 * @param value value to associates with the key
	 * @param clientTimer timer in second
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void forceUpdate(byte[] uniqueId, byte[] value, int clientTimer) throws DbaseException {
		this.dbase.forceUpdate(uniqueId, value, clientTimer);
	}

	/**
	 * Reset the timer of an entry. This timer is reset using the previous value
	 * 
	 * @param uniqueId UTF-8 key of the entry
	 * @exception DbaseException Thrown when a problem occurs.
	 * @see DbaseLib#setTimer
	 */
	public void keepAlive(byte[] uniqueId) throws DbaseException {
		this.dbase.keepAlive(uniqueId);
	}

	/**
	 * Associates this timer to this entry
	 * 
	 * @param uniqueId UTF-8 key of the entry
	 * @param clientTimer timer in second
	 * @exception DbaseException Thrown when a problem occurs.
	 * @see DbaseLib#keepAlive
	 */
	public void setTimer(byte[] uniqueId, int clientTimer) throws DbaseException {
		this.dbase.setTimer(uniqueId, clientTimer);
	}

	/**
	 * Deletes the entry identified by the given key
	 * 
	 * @param uniqueId UTF-8 key of the entry
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void remove(byte[] uniqueId) throws DbaseException {
		this.dbase.remove(uniqueId);
	}

	/**
	 * Checks if the connection to the database is still available
	 * 
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void ping() throws DbaseException {
		this.dbase.ping();
	}

	/**
	 * Flushes the entire contents of the table
	 * 
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void flush() throws DbaseException {
		this.dbase.flush();
	}

	/**
	 * Locks an entry, mainly for exclusive use from other threads
	 * 
	 * @param uniqueId UTF-8 key of the entry
	 * @param isShared true if a shared lock is requested
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void lock(byte[] uniqueId, boolean isShared) throws DbaseException {
		this.dbase.lock(uniqueId, isShared);
	}

	/**
	 * Lists all entries matching the given pattern. Returns a byte vector
	 * 
	 * @param pattern key pattern
	 * @return Vector of keys matching the pattern
	 * @exception DbaseException Thrown when a problem occurs
	 * @see DbaseLib#listSetup
	 */
	public Vector list(byte[] pattern) throws DbaseException {
		return this.dbase.list(pattern);
	}

	/**
	 * Starts a list by initialising the pattern.
	 * See DbaseLib for further details, which is in effect the same but with a
	 * different API.
	 * 
	 * @param pattern list pattern
	 * @param userData unused
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return a valid listId
	 */
	public int listSetup(byte[] pattern, byte[] userData) throws DbaseException {
		return this.dbase.listSetup(pattern, userData);
	}

	/**
	 * Returns the list of keys retrieved from the server (matching the listId
	 * indicated).
	 * See DbaseLib for further details, which is in effect the same but with a
	 * different API.
	 * 
	 * @param listId id of the list
	 * @param withValues return values associated with the entries if true
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return a DbaseEntryList object holding the return keys
	 * @see DbaseLib#listSetup
	 */
	public DbaseEntryList listEntries(int listId, boolean withValues) throws DbaseException {
		return this.dbase.listEntries(listId, withValues);
	}

	/**
	 * Ends a list
	 * 
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void listDone() throws DbaseException {
		this.dbase.listDone();
	}

	/**
	 * Permits to listen to some events matching filter critera. These events can
	 * be for example
	 * <code>Db_Create_Evt</code> and all pattern starting with "test"
	 * <code>handle.listen(Db_Create_Evt,"test",null);</code>
	 * 
	 * @param eventMask mask of events to listen to. see FC_*_EVT.
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void listen(int eventMask) throws DbaseException {
		this.dbase.listen(eventMask);
	}

	/**
	 * Permits to listen to some events matching filter critera. These events can
	 * be for example
	 * <code>Db_Create_Evt</code> and all pattern starting with "test"
	 * <code>handle.listen(Db_Create_Evt,"test",null);</code>
	 * 
	 * @param eventMask mask of events to listen to. see FC_*_EVT.
	 * @param pattern UTF-8 pattern to match
	 * @param userData unused
	 * @exception DbaseException Thrown when a problem occurs.
	 * @see DbaseLib#listen(int)
	 */
	public void listen(int eventMask, byte[] pattern, byte[] userData) throws DbaseException {
		this.dbase.listen(eventMask, pattern, userData);
	}

	/**
	 * Gets a new Event.
	 * 
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public DbaseEvent getEvent() throws DbaseException {
		return this.dbase.getEvent();
	}

	/**
	 * Loads the certificates used by this lib.
	 * 
	 * @param passphrase pass phrase used to decrypt the private key (may be
	 *          null)
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void loadCertificates(byte[] passphrase) throws DbaseException {
		this.dbase.loadCertificates(passphrase);
	}

	/**
	 * Disconnect this lib
	 */
	public void disconnect() {
		this.dbase.disconnect();
	}

	/**
	 * Stores a new entry in the distributed database.
	 * 
	 * @param key the key of the entry
	 * @param value the value of the entry
	 * @param ignoreTimeout self explained
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void put(byte[] key, byte[] value, boolean ignoreTimeout) throws DbaseException {
		// The timer comes from maxAge, set at construction or by setMaxAge.
		put(key, value, this.maxAge, ignoreTimeout);
	}

	/**
	 * Stores a new entry in the distributed database.
	 * 
	 * @param key the key of the entry
	 * @param value value of the entry
	 * @param clientTimer timer to associate with the entry
	 * @param ignoreTimeout self explained
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void put(byte[] key, byte[] value, int clientTimer, boolean ignoreTimeout) throws DbaseException {
		// A null key fails before any server call.
		if (key == null)
			throw new NullPointerException();
		// A null value removes the entry instead of storing it. With ignoreTimeout set, DB_NOT_FOUND
		// from the removal counts as success.
		if (value == null) {
			try {
				this.dbase.remove(key);
			} catch (DbaseException ex) {
				if ((ex.getStatus() != DbaseException.DB_NOT_FOUND) || !ignoreTimeout)
					throw ex; // only DB_NOT_FOUND may be ignored
			}
		} else {
			// ignoreTimeout has no effect on this branch. forceUpdate stores or replaces the entry
			// with clientTimer, and every error propagates.
			this.dbase.forceUpdate(key, value, clientTimer);
		}
	}

	/**
	 * Stores a new entry in the distributed database.
	 * 
	 * @param key the key of the entry (UTF-8 encoded)
	 * @param value value of the entry
	 * @param ignoreTimeout self explained
	 * @exception DbaseException Thrown when a problem occurs.
	 */
	public void put(String key, byte[] value, boolean ignoreTimeout) throws DbaseException {
		if (key == null)
			throw new NullPointerException();
		// Key bytes use the platform default charset, so this matches a byte[] key only when both
		// were encoded the same way.
		this.put(key.getBytes(), value, ignoreTimeout);
	}


	/**
	 * @param key key of the entry we want
	 * @param ignoreTimeout self explained
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return value of the specified key
	 */
	public byte[] get(byte[] key, boolean ignoreTimeout) throws DbaseException {
		try {
			// This goes through DbaseLib.get, including the configuration-table rewrite.
			return get(key);
		} catch (DbaseException ex) {
			if ((ex.getStatus() != DbaseException.DB_NOT_FOUND) || !ignoreTimeout)
				throw ex; // only DB_NOT_FOUND may be ignored
		}
		// This is reached only when DB_NOT_FOUND was swallowed. Callers see the same null as a get
		// that returned null.
		return null;
	}

	/**
	 * @param key key (UTF-8 encoded) of the entry we want
	 * @param ignoreTimeout self explained
	 * @exception DbaseException Thrown when a problem occurs.
	 * @return value of the specified key
	 */
	public byte[] get(String key, boolean ignoreTimeout) throws DbaseException {
		if (key == null)
			throw new NullPointerException();
		return get(key.getBytes(), ignoreTimeout);
	}

	/**
	 * Reset the timer of an entry. This timer is reset using the previous value
	 * 
	 * @param key the key of the entry
	 * @param ignoreTimeout self explained
	 * @exception DbaseException Thrown when a problem occurs.
	 * @see DbaseLib#setTimer
	 * @return success flag
	 */
	public boolean keepAlive(byte[] key, boolean ignoreTimeout) throws DbaseException {
		if (key == null)
			throw new NullPointerException();
		try {
			// keepAlive reads and then rewrites the timer in two calls, and a DB_NOT_FOUND from either one
			// is handled below.
			keepAlive(key);
		} catch (DbaseException ex) {
			if ((ex.getStatus() != DbaseException.DB_NOT_FOUND) || !ignoreTimeout)
				throw ex; // only DB_NOT_FOUND may be ignored
			// The result is false only for the swallowed DB_NOT_FOUND. Any other outcome is true or an
			// exception.
			return false;
		}
		return true;
	}

	/**
	 * Reset the timer of an entry. This timer is reset using the previous value
	 * 
	 * @param key UTF-8 encoded key of the entry
	 * @param ignoreTimeout self explained
	 * @exception DbaseException Thrown when a problem occurs.
	 * @see DbaseLib#setTimer
	 * @return success flag
	 */
	public boolean keepAlive(String key, boolean ignoreTimeout) throws DbaseException {
		if (key == null)
			throw new NullPointerException();
		return keepAlive(key.getBytes(), ignoreTimeout);
	}

	/**
	 * Returns the address given at construction
	 * 
	 */
	public String getDbaseAddress() {
		return this.addr;
	}

	/**
	 * Returns the port given at construction
	 * 
	 */
	public int getDbasePort() {
		return this.port;
	}

	/**
	 * Returns the id of the databse table this Object is targetting
	 * 
	 */
	public int getDbaseId() {
		return this.id;
	}

	/**
	 * Sets the thread safe flag
	 */
	public void setThreadSafe(boolean isThreadSafe) {
		// The flag is stored inverted, so the field's default false reads as thread safe. The
		// constructors always set it explicitly.
		this.notThreadSafe = !isThreadSafe;
	}

	/**
	 * Returns the thread safe flag
	 */
	public boolean isThreadSafe() {
		return !this.notThreadSafe;
	}

	/**
	 * Tells the default entry timeout for any entry added using the map like
	 * API: put(keyName, value, ignoreTimeout)
	 */
	public int getMaxAge() {
		return this.maxAge;
	}

	/**
	 * Sets The default entry timeout for any entry added using the map like
	 * API: put(keyName, value, ignoreTimeout)
	 */
	public void setMaxAge(int maxAge) {
		// This applies only to later map-like puts. Entries already stored keep their timers.
		this.maxAge = maxAge;
	}

	/**
	 * Calling close twice is harmless: dbase is nulled in every case and any Throwable from
	 * disconnect is dropped. After close, every delegating method throws NullPointerException.
	 */
	public void close() {
		try {
			if (dbase != null)
				dbase.disconnect();
		} catch (Throwable t) {
		} finally {
			dbase = null;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// PRIVATE
	///////////////////////////////////////////////////////////////////////////

	private DbaseLib dbase;
	private String addr;
	private int port;
	private int id;
	private boolean notThreadSafe;
	private int maxAge;
	private boolean retryOnConnectErrors;

	private static void usage() {
		System.out
				.println("usage: java com.caltarex.dbase.api.DbaseLibSafe <dbhost> <dbport> <dbid> <maxIdleTime> [\"get\"|\"put\"] <key> [<value>]");
	}

}
