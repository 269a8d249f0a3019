package com.caltarex.dbase.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides methods to interact with the distributed database.
 * 
 */
public class DbaseLib implements DbaseConstants
{
  /**
   * Constructor for the DbaseLib object
   * 
   * @param tableId id of the table we want to access. See {@link DbaseConstants} for possible values.
   */
  public DbaseLib(int tableId)
  {
    // Only this table gets its values rewritten by mapPropValue in get, listEntries and getEvent.
    this.tableId = tableId;
    this.isConfTable = tableId == DB_SYSCONF_ID;
  }

  /**
   * Connects to the distributed database.
   * 
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void connect() throws DbaseException
  {
    // The handle is created once and then reused, so a second connect does nothing. Every other
    // method uses handle without a null check, so calling one before a successful connect throws
    // NullPointerException rather than DbaseException.
    if (handle == null)
    {
      try
      {
        handle = new FastCache();
      }
      catch (FastCacheException e)
      {
        throw new DbaseException(e);
      }
    }
  }
  
  /**
   * Connects to the distributed database
   * @param serverAddr  unused
   * @param serverPort  unused
   * @see connect()
   */
  public void connect(String serverAddr, int serverPort) throws DbaseException {
    this.connect();
  }

  /**
   * This method is no more needed and does nothing.
   * @param clientTimer unused
   */
  public void setTimer(int clientTimer) {
    // No more used
  }

  /**
   * @return true if this lib is connected
   */
  public boolean isConnected() {
    /** we are stateless */
    return true;
  }

  /**
   * Stores a new entry in the distributed database.
   * 
   * @param key key of the entry
   * @param value value of the entry
   * @param timerInSecond timer to associate with the entry
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void put(byte[] key, byte[] value, int timerInSecond) throws DbaseException
  {
    try
    {
      handle.put(tableId, key, value, timerInSecond);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Creates a unique key for this entry.
   * 
   * @param prefix prefix of the new generated key, ended by a zero byte; its length is the key length
   * @param value value associated with the new key
   * @param timerInSecond timer in second to associate with this entry
   * @exception DbaseException Thrown when a problem occurs.
   * @return the generated key
   */
  public byte[] getKey(byte[] prefix, byte[] value, int timerInSecond) throws DbaseException
  {
    // The prefix must contain a zero byte. The bytes before the first zero become the prefix text,
    // decoded with the platform default charset. The whole array length becomes the key length.
    // For example {'a','b',0,0,0,0} asks for a 6-character key starting with "ab".
    if (prefix != null)
    {
      int nullIndex = -1;
      for (int i = 0; i < prefix.length; ++i)
      {
        if (prefix[i] == 0)
        {
          nullIndex = i;
          break;
        }
      }
      if (nullIndex != -1)
      {
        // A zero in the first position means no prefix, only a key length.
        if (nullIndex != 0)
        {
          byte[] psz = new byte[nullIndex];
          System.arraycopy(prefix, 0, psz, 0, nullIndex);
          return getKey(new String(psz), prefix.length, value, timerInSecond);
        }
        return getKey(null, prefix.length, value, timerInSecond);
      }
    }
    // A null prefix, or one with no zero byte at all, ends up here with status DB_KEY_SIZE.
    throw new DbaseException(DbaseException.DB_KEY_SIZE);
  }

  /**
   * Creates a unique key for this entry.
   * 
   * @param prefix prefix of the new generated key
   * @param length number of characters for the new key
   * @param value value associated with the new key
   * @param timerInSecond timer in second to associate with this entry
   * @exception DbaseException Thrown when a problem occurs.
   * @return the generated key
   */
  public byte[] getKey(String prefix, int length, byte[] value, int timerInSecond)
      throws DbaseException
  {
    try
    {
      return handle.getKey(tableId, prefix, length, value, timerInSecond);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Creates a unique key for this entry.
   * 
   * @param keyLength number of characters for the new key
   * @param value value associated with the new key
   * @param timerInSecond timer in second to associate with this entry
   * @exception DbaseException Thrown when a problem occurs.
   * @return the generated key
   */
  public byte[] getKey(int keyLength, byte[] value, int timerInSecond) throws DbaseException
  {
    return getKey(null, keyLength, value, timerInSecond);
  }

  /**
   * Permits to know how many entries do match a given pattern
   * 
   * @param pattern the pattern to find
   * @exception DbaseException Thrown when a problem occurs.
   * @return nb of found entries
   */
  public int countPatternKeys(byte[] pattern) throws DbaseException
  {
    int count = 0;
    try
    {
      count = handle.countPatternKeys(tableId, pattern);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
    return count;
  }

  /**
   * @param key key of the entry we want
   * @exception DbaseException Thrown when a problem occurs.
   * @return value of the specified key
   */
  public byte[] get(byte[] key) throws DbaseException
  {
    byte[] data = null;
    try
    {
      data = handle.get(tableId, key);
      if (isConfTable)
        data = mapPropValue(key, data);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
    return data;
  }

  /**
   * @param key key of the entry we want
   * @exception DbaseException Thrown when a problem occurs.
   * @return true if the entry exists
   */
  public boolean check(byte[] key) throws DbaseException
  {
    try
    {
      return handle.check(tableId, key);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Updates an existing entry key with a given value
   * 
   * @param key UTF-8 key of the entry
   * @param value value to associates with the key
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void update(byte[] key, byte[] value) throws DbaseException
  {
    try
    {
      // The timer is read first so that the update re-applies the entry's existing timer. The long
      // is narrowed to int.
      long timerInSecond = handle.getTimer(tableId, key);
      // The false flag and the timer read above are the only differences from forceUpdate, which
      // passes true and a caller-supplied timer.
      handle.update(tableId, key, value, (int) timerInSecond, false);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Updates/Stores a new entry key with a given value
   * 
   * @param key UTF-8 key of the entry
   * @param value value to associates with the key
   * @param timerInSecond timer in second
   * @exception DbaseException Thrown when a problem occurs.
   * @see DbaseLibSafe#put(byte[],byte[],int) 
   */
  public void forceUpdate(byte[] key, byte[] value, int timerInSecond) throws DbaseException
  {
    try
    {
      handle.update(tableId, key, value, timerInSecond, true);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Reset the timer of an entry. This timer is reset using the previous value
   * 
   * @param key UTF-8 key of the entry
   * @exception DbaseException Thrown when a problem occurs.
   * @see DbaseLib#setTimer
   */
  public void keepAlive(byte[] key) throws DbaseException
  {
    try
    {
      // The timer is read and written back unchanged, which re-arms it with its previous value.
      // These are two separate server calls.
      int timerInSecond = (int) handle.getTimer(tableId, key);
      setTimer(key, timerInSecond);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Associates this timer to this entry
   * 
   * @param key UTF-8 key of the entry
   * @param timerInSeconds timer in second
   * @exception DbaseException Thrown when a problem occurs.
   * @see DbaseLib#keepAlive
   */
  public void setTimer(byte[] key, int timerInSeconds) throws DbaseException
  {
    try
    {
      handle.setTimer(tableId, key, timerInSeconds);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Deletes the entry identified by the given key
   * 
   * @param key UTF-8 key of the entry
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void remove(byte[] key) throws DbaseException
  {
    try
    {
      handle.remove(tableId, key);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Checks if the connection to the database is still available
   * 
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void ping() throws DbaseException
  {
    try
    {
      handle.ping();
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Flushes the entire contents of the table
   * 
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void flush() throws DbaseException
  {
    try
    {
      handle.flush(tableId);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Locks an entry, mainly for exclusive use from other threads
   * 
   * @param key UTF-8 key of the entry
   * @param shared true if a shared lock is requested
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void lock(byte[] key, boolean shared) throws DbaseException
  {
    try
    {
      handle.lock(tableId, key, shared);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Lists all entries matching the given pattern. Returns a byte vector
   * 
   * @param pattern key pattern
   * @return Vector of keys matching the pattern
   * @exception DbaseException Thrown when a problem occurs
   */
  public Vector list(byte[] pattern) throws DbaseException
  {
    try
    {
      Vector keys = new Vector();
      // Unlike listSetup(String), this passes false as the last flag. A zero result returns an
      // empty vector without fetching anything. Otherwise entries are fetched with list id 0 and
      // only their keys are kept.
      if (handle.listSetup(tableId, pattern, false) != 0)
      {
        Vector entries = handle.listEntries(0);
        for (int i = 0; i < entries.size(); i++)
          keys.add(((FastCache.Entry) entries.elementAt(i)).getKey());
      }
      return keys;
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Starts a list by initialising the pattern. Returns a valid listId as input
   * of listEntries and listDone.
   * 
   * @param pattern UTF-8 list pattern
   * @exception DbaseException Thrown when a problem occurs.
   * @return listId in order to call listEntries or listDone 
   */
  public int listSetup(String pattern) throws DbaseException
  {
    try
    {
      // The pattern is encoded with the platform default charset. A null pattern is passed on as
      // null.
      return handle.listSetup(tableId, (pattern == null ? null : pattern.getBytes()), true);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Starts a list by initialising the pattern. Returns a valid listId as input
   * of listEntries and listDone.
   * 
   * @param pattern UTF-8 list pattern
   * @param userData unused
   * @exception DbaseException Thrown when a problem occurs.
   * @return listId in order to call listEntries or listDone 
   */
  public int listSetup(byte[] pattern, byte[] userData) throws DbaseException
  {
    // The bytes become a String and then bytes again, both with the platform default charset.
    // userData is ignored.
    return listSetup((pattern == null ? null : new String(pattern)));
  }

  /**
   * Returns the list of keys retrieved from the server (matching the listId
   * indicated).
   * 
   * @param listId id of the list, see listSetup(String)
   * @param getValues return values associated with the entries if true
   * @exception DbaseException Thrown when a problem occurs.
   * @return a DbaseEntryList object holding the return keys
   */
  public DbaseEntryList listEntries(int listId, boolean getValues) throws DbaseException
  {
    try
    {
      DbaseEntryList entries = new DbaseEntryList();
      Vector snapshots = handle.listEntries(listId);
      for (int i = 0; i < snapshots.size(); i++)
      {
        FastCache.Entry snapshot = (FastCache.Entry) snapshots.elementAt(i);
        // Each snapshot overwrites the count, so the list ends with the entriesLeft of the last
        // snapshot. An empty batch leaves the count untouched.
        entries.setEntriesLeft(snapshot.getEntriesLeft());
        DbaseEntryList.Entry newEntry = entries.newEntry();
        newEntry.setKey(snapshot.getKey());
        // Without getValues, entries carry only keys. Configuration-table values are rewritten the
        // same way as in get.
        if (getValues)
          newEntry.setValue((isConfTable ? mapPropValue(snapshot.getKey(), snapshot.getValue())
              : snapshot.getValue()));
      }
      return entries;
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Ends a list
   * 
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void listDone() throws DbaseException
  {
    try
    {
      handle.listDone();
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Permits to listen to some events matching filter critera. These events can be for example
   * <code>Db_Create_Evt</code> and all pattern starting with "test"
   * <code>handle.listen(Db_Create_Evt,"test",null);</code>
   * 
   * @param eventMask mask of events to listen to. see FC_*_EVT.
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void listen(int eventMask) throws DbaseException
  {
    listen(eventMask, null, 0);
  }

  /**
   * Permits to listen to some events matching filter critera. These events can be for example
   * <code>Db_Create_Evt</code> and all pattern starting with "test"
   * <code>handle.listen(Db_Create_Evt,"test",null);</code>
   * 
   * @param eventMask mask of events to listen to. see FC_*_EVT.
   * @param pattern UTF-8 pattern to match
   * @param skipValue unused
   * @exception DbaseException Thrown when a problem occurs.
   * @see DbaseLib#listen(int)
   */
  public void listen(int eventMask, String pattern, int skipValue) throws DbaseException
  {
    try
    {
      // The criteria must be set before the listener is activated. skipValue is ignored, and a
      // null pattern is passed on as null.
      handle.setListenCriteria(tableId, eventMask, pattern == null ? null : pattern.getBytes());
      handle.activateListener();
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Permits to listen to some events matching filter critera. These events can be for example
   * <code>Db_Create_Evt</code> and all pattern starting with "test"
   * <code>handle.listen(Db_Create_Evt,"test",null);</code>
   * 
   * @param eventMask mask of events to listen to. see FC_*_EVT.
   * @param pattern UTF-8 pattern to match
   * @param userData unused
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void listen(int eventMask, byte[] pattern, byte[] userData) throws DbaseException
  {
    this.listen(eventMask, (pattern == null ? null : new String(pattern)), 0);
  }

  /**
   * Gets a new Event.
   * 
   * @exception DbaseException Thrown when a problem occurs.
   */
  public DbaseEvent getEvent() throws DbaseException
  {
    try
    {
      FastCache.Entry newEvent = handle.getEvent();
      DbaseEvent dEvent = new DbaseEvent(newEvent.getEvent());
      dEvent.setKey(newEvent.getKey());
      // Events with no key skip the configuration rewrite. mapPropValue needs the key to build the
      // name parts and would otherwise fail with status DB_SOCK_READ.
      dEvent
          .setValue((isConfTable && (newEvent.getKey() != null)) ? mapPropValue(newEvent.getKey(),
              newEvent.getValue()) : newEvent.getValue());
      return dEvent;
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Loads the certificates used by this lib.
   * 
   * @param passphraseIn pass phrase used to decrypt the private key (may be
   *          null)
   * @exception DbaseException Thrown when a problem occurs.
   */
  public void loadCertificates(byte[] passphraseIn) throws DbaseException
  {
    try
    {
      handle.loadCertificates(passphraseIn);
    }
    catch (FastCacheException e)
    {
      throw new DbaseException(e);
    }
  }

  /**
   * Disconnect this lib
   */
  public void disconnect()
  {
    // If connect never succeeded, there is nothing to disconnect.
    if (handle != null)
      handle.disconnect();
  }

  /**
   * Rewrites a configuration table value: magic number, the key's name parts,
   * then the value's type and, for tables, its columns and cells.
   */
  private byte[] mapPropValue(byte[] key, byte[] value) throws DbaseException
  {
    try
    {
      // Key bytes are decoded with the platform default charset.
      String pName = new String(key);
      // The "//DONE" key is returned untouched, without the marker or the name fields.
      if (pName.equals("//DONE"))
        return value;

      ByteArrayOutputStream _out = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(_out);
      // This leading int is written as is, ahead of every rewritten value.
      out.writeInt(0x12345678);

      // StringTokenizer skips empty tokens, so leading or doubled slashes do not count. "a/b/c"
      // writes "a", "b", "c", and "a/c" writes "a", "", "c". "a/b/c/d" writes "a", "", "b" and
      // drops "d". A key with a single name part throws on the third token and fails.
      StringTokenizer names = new StringTokenizer(pName, "/");
      out.writeUTF(names.nextToken());
      out.writeUTF(names.countTokens() == 2 ? names.nextToken() : "");
      out.writeUTF(names.nextToken());

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
      // The value must begin with a type string written by writeUTF. A null or truncated value
      // fails.
      String type = in.readUTF();
      out.writeUTF(type);
      // Any type other than "Table" ends the output after the type, and the rest of the value is
      // dropped.
      if (!type.equals("Table"))
        return _out.toByteArray();

      // The line count is read but not written. The output holds the column count followed by
      // lines × columns cells, line by line. For example, 2 lines and 3 columns writes 3 and then
      // 6 strings. Bytes after the last cell are dropped.
      int lines = in.readInt();
      int columns = in.readInt();

      out.writeInt(columns);
      for (int l = 0; l < lines; l++)
        for (int c = 0; c < columns; c++)
          out.writeUTF(in.readUTF());

      return _out.toByteArray();
    }
    catch (Exception t)
    {
      // Every failure, including unchecked ones from a malformed key or value, becomes status
      // DB_SOCK_READ, and the cause is discarded.
      throw new DbaseException(DbaseException.DB_SOCK_READ);
    }
  }

  /**
   * This stays null until connect() succeeds, and disconnect does not reset it.
   */
  private FastCache handle = null;

  private int tableId;

  private boolean isConfTable;
}
