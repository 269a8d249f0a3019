/*
 * Client-side facade over a cache of byte-array values stored under byte-array keys, grouped into
 * tables with int ids. Most single-key methods build a command object (create, get, update,
 * remove, lock, unlock) and pass it to FastCacheCompatibility.execute, whose boolean result is
 * turned into a FastCacheException carrying an FCConstants code when false. Table-wide operations
 * (counting, flushing, pinging, enumerating distributed tables) instead walk every instance
 * returned by getFCInstances and execute on each one directly. Enumeration is stateful under
 * listLock: listSetup, then repeated listEntries, then listDone. Event listening is stateful under
 * the listenCriteria monitor: setListenCriteria one or more times, then activateListener, then
 * getEvent.
 */
package com.caltarex.dbase.api;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.cmd.ClearCommand;
import com.caltarex.fc.cmd.CreateCommand;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.cmd.GetCommand;
import com.caltarex.fc.cmd.LockCommand;
import com.caltarex.fc.cmd.RemoveCommand;
import com.caltarex.fc.cmd.SizeCommand;
import com.caltarex.fc.cmd.UnLockCommand;
import com.caltarex.fc.cmd.UpdateCommand;
import com.caltarex.fc.cmd.custo.BackupCommand;
import com.caltarex.fc.cmd.custo.CertCommand;
import com.caltarex.fc.cmd.custo.ShutdownCommand;
import com.caltarex.fc.cmd.custo.SnapCommand;
import com.caltarex.fc.cmd.custo.StateCommand;
import com.caltarex.fc.cmd.custo.TargetedCommand;
import com.caltarex.fc.cmd.custo.TraceCommand;
import com.caltarex.fc.event.FCEntryListenerCriteria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class FastCache implements FCConstants
{
  /**
   * Passed to FastCacheCompatibility.init at construction; nothing else in this class reads it.
   */
  private String name;

  /**
   * Shared by all instances and only changed inside the synchronized getNextId.
   */
  private static int id_seed=0;
  private int id;

  /**
   * Hands out 1, 2, 3 and so on. Once the counter passes Integer.MAX_VALUE it wraps negative and
   * is reset to 1, so ids stay positive but can repeat after the wrap.
   */
  public static synchronized int getNextId() {
    id_seed++;
    if (id_seed <= 0)
      id_seed = 1;
    return id_seed;
  }
  
  public FastCache()
      throws FastCacheException {
    this("NotSpecified");
  }
  
  public FastCache(String name)
      throws FastCacheException {
    this.name=name;
    // The id is assigned before init runs, so each instance has its id even if init throws.
    this.id=getNextId();
    FastCacheCompatibility.init(this.name);
  }
  
  protected int getId() {
    return this.id;  
  }

  public Vector getAddressingData() throws FastCacheException
  {
    return FastCacheCompatibility.getFCAddress();
  }
  
  // -----------  basic put operations --------------------
  
  public void put(int tableId, byte[] key, byte[] value, int timer)
      throws FastCacheException {    
    // A timer of 0 becomes a null FastCacheTimer rather than a zero-duration one; the other
    // int-timer overloads below do the same.
    put(tableId, key, value, (timer==0?null:new FastCacheTimer(timer)));
  }
  
  /**
   * Create-only: the false flag on CreateCommand (update with doCreate passes true), and a false
   * result from execute, are reported as FC_EXISTS, so an existing key is never overwritten here.
   */
  public void put(int tableId, byte[] key, byte[] value, FastCacheTimer dbTimer)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY);   // FIXME code
    CreateCommand cmd =
      new CreateCommand(tableId, key, value, FastCacheCompatibility.getFCTimer(dbTimer), false, null /* listener */);
    if (FastCacheCompatibility.execute(cmd))
        return;
    throw new FastCacheException(FC_EXISTS); // FIXME code : Already exists
  }
  
  // ----------- more big put operations --------------------
  
  private static final Random random = new SecureRandom();
  
  /**
   * Converts the int timer the same way as put and delegates to the FastCacheTimer form.
   */
  public byte[] getKey(int tableId, String prefix, int keyLength, byte[] value, int timer)
      throws FastCacheException {
    return getKey(tableId, prefix, keyLength, value, (timer==0?null:new FastCacheTimer(timer)));
  }

  public byte[] getKey(int tableId, String prefix, int keyLength, byte[] value, int timer, String address)
      throws FastCacheException {
    return getKey(tableId, prefix, keyLength, value, (timer==0?null:new FastCacheTimer(timer)), address);
  }

  public byte[] getKey(int tableId, int keyLength, byte[] value, int timer)
      throws FastCacheException {
    return getKey(tableId, null, keyLength, value, timer);
  }

  public byte[] getKey(int tableId, int keyLength, byte[] value, int timer, String address)
      throws FastCacheException {
    return getKey(tableId, null, keyLength, value, timer, address);
  }

  /**
   * Builds a key of exactly keyLength bytes: the prefix bytes come first and the rest is random
   * printable ASCII. Each candidate is offered through a create-only CreateCommand, and the first
   * one accepted is returned, with up to 100 attempts. For prefix "ab" and keyLength 8, six random
   * bytes follow the prefix, giving 95^6 possible keys.
   */
  public byte[] getKey(int tableId, String prefix, int keyLength, byte[] value, FastCacheTimer dbTimer)  throws FastCacheException 
  {
    int index, start=0;
    // The length is counted in bytes from the platform default charset, not in characters, so a
    // multibyte prefix uses up more of keyLength.
    int prefix_length = prefix == null ? 0 : prefix.getBytes().length;
    // key should have room to add prefix and some random characters
    if (keyLength >= prefix_length+4) {
      // A single array is reused across attempts; only the bytes after the prefix are rewritten on
      // each try.
      byte[] candidate = new byte[keyLength];
      if (prefix_length != 0) {
        System.arraycopy(prefix.getBytes(), 0, candidate,0 , prefix_length);
        start=prefix_length;
      }
     
      // Try 100 times to create a record 
      // each time try to put a different key (so it won't already exists)
      for (int j = 0 ; j < 100; j++)
      {
        // add random printable characters
        for (index=start; index<candidate.length; index++) {
          // nextInt(95) yields 0 to 94, so each byte falls in 32 to 126, the printable ASCII
          // range.
          candidate[index] = (byte) (random.nextInt(95) + 32);
        } 
        CreateCommand cmd =
            new CreateCommand(tableId, candidate, value, FastCacheCompatibility.getFCTimer(dbTimer), false, null /* listener */);
        if (FastCacheCompatibility.execute(cmd))
        {
          // The returned array is the same one that was handed to the accepted command.
          return(candidate);
        }
      }
    }
    // Reached both when keyLength is too short and when all 100 candidates were rejected.
    throw new FastCacheException(FC_NOPATTERN); // FIXME : too many tries  TODO : message a modifier
  }

  /**
   * Same algorithm as the overload above, but every create is executed against the given address.
   */
  public byte[] getKey(int tableId, String prefix, int keyLength, byte[] value, FastCacheTimer dbTimer, String address)  throws FastCacheException 
  {
    int index, start=0;
    int prefix_length = prefix == null ? 0 : prefix.getBytes().length;
    // key should have room to add prefix and some random characters
    if (keyLength >= prefix_length+4) {
      byte[] candidate = new byte[keyLength];
      if (prefix_length != 0) {
        System.arraycopy(prefix.getBytes(), 0, candidate,0 , prefix_length);
        start=prefix_length;
      }
     
      // Try 100 times to create a record 
      // each time try to put a different key (so it won't already exists)
      for (int j = 0 ; j < 100; j++)
      {
        // add random printable characters
        for (index=start; index<candidate.length; index++) {
          candidate[index] = (byte) (random.nextInt(95) + 32);
        } 
        CreateCommand cmd =
            new CreateCommand(tableId, candidate, value, FastCacheCompatibility.getFCTimer(dbTimer), false, null /* listener */);
        if (FastCacheCompatibility.execute(cmd, address))
        {
          return(candidate);
        }
      }
    }
    throw new FastCacheException(FC_NOPATTERN); // FIXME
  }
  
  /**
   * Convenience form with no prefix, so every byte of the key is random.
   */
  public byte[] getKey(int tableId, int keyLength, byte[] value, FastCacheTimer dbTimer)
      throws FastCacheException {
    return getKey(tableId, null, keyLength, value, dbTimer);
  }

  // ----------- basic get operations --------------------

  public int countPatternKeys(int tableId, byte[] selPrefix)
      throws FastCacheException {
    // Sums SizeCommand results from every instance. The one command object is reused, so its size
    // is read right after each execute. Null instances are skipped, and the first FCException
    // stops the loop and is converted. A null selPrefix counts the whole table, as getTableSize
    // relies on.
    int size=0;
    SizeCommand cmd = new SizeCommand(tableId, selPrefix, null /* listener */);
    Enumeration enumer = FastCacheCompatibility.getFCInstances().elements();
    while (enumer.hasMoreElements())
    {
      com.caltarex.fc.FastCache fastcache = (com.caltarex.fc.FastCache)enumer.nextElement();
      try
      {
        if (fastcache != null)
        {
          fastcache.execute(cmd);
          size += cmd.getSize();
        }
      }
      catch(com.caltarex.fc.FCException exc)
      {
        throw FastCacheCompatibility.getFastCacheException(exc);
      }
    }
    return size;
  }
  /** Get the table size **/
  public int getTableSize(int table_id) throws FastCacheException {
    return countPatternKeys(table_id, null);
  }

  /**
   * Three outcomes: a missing key throws FC_NOTFOUND, a stored empty value returns null, and any
   * other value returns its bytes.
   */
  public byte[] get(int tableId, byte[] key)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    GetCommand cmd =
      new GetCommand(tableId, key, GetCommand.GET_VALUE, null /* listener */);
    if (FastCacheCompatibility.execute(cmd)){
      byte[] value = cmd.getValue();
      return ((value.length > 0)?value:null);
    }
    throw new FastCacheException(FC_NOTFOUND);   // FIXME code
  }

  /**
   * Same as get above, with the command executed against the given address.
   */
  public byte[] get(int tableId, byte[] key, String address)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    GetCommand cmd =
      new GetCommand(tableId, key, GetCommand.GET_VALUE, null /* listener */);
    if (FastCacheCompatibility.execute(cmd, address)){
      byte[] value = cmd.getValue();
      return ((value.length > 0)?value:null);
    }
    throw new FastCacheException(FC_NOTFOUND);   // FIXME code
  }


  /**
   * GET_NONE asks for no data; a missing key gives false instead of an exception.
   */
  public boolean check(int tableId, byte[] key)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    GetCommand cmd =
      new GetCommand(tableId, key, GetCommand.GET_NONE, null /* listener */);
    return(FastCacheCompatibility.execute(cmd));
  }

  // ----------- basic update operations --------------------
  
  public void update(int tableId, byte[] key, byte[] value, int timer, boolean doCreate)
      throws FastCacheException {
    update(tableId, key, value, (timer==0?null:new FastCacheTimer(timer)), doCreate);
  }

  public void update(int tableId, byte[] key, byte[] value, int timer, boolean doCreate, String address)
      throws FastCacheException {
    update(tableId, key, value, (timer==0?null:new FastCacheTimer(timer)), doCreate, address);
  }

  /**
   * useTimer is true when no timer is given or its useSameTimer flag is off. With doCreate, a
   * CreateCommand with the flag set to true is executed and its result ignored, so no not-found
   * error arises; asking to keep the same timer there is rejected with FC_INVTIMER. Without
   * doCreate, an UpdateCommand changes an existing entry and a missing key throws FC_NOTFOUND.
   */
  public void update(int tableId, byte[] key, byte[] value, FastCacheTimer dbTimer, boolean doCreate)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    boolean useTimer = (dbTimer == null) || !dbTimer.useSameTimer;
    if (doCreate) {
      if (!useTimer) {
        throw new FastCacheException(FC_INVTIMER); // FIXME code : bad param
      }
      FastCacheCompatibility.execute(new CreateCommand(tableId, key, value, FastCacheCompatibility.getFCTimer(dbTimer),
          true, null /* listener */));
    }
    else {
      // Mode flags are OR-ed together. For example, a null dbTimer gives UPDATE_VALUE|UPDATE_TIMER
      // with getFCTimer(null), while useSameTimer gives UPDATE_VALUE|RESTART_TIMER with a null
      // FCTimer.
      int updateMode = UpdateCommand.UPDATE_VALUE;
      FCTimer fcTimer = null;
      if (useTimer) {
        updateMode |= UpdateCommand.UPDATE_TIMER;
        fcTimer = FastCacheCompatibility.getFCTimer(dbTimer);
      }
      else {
        // keep the current timer
        updateMode |= UpdateCommand.RESTART_TIMER;
      }
      UpdateCommand cmd = new UpdateCommand(tableId, key, value, fcTimer, updateMode, null /* listener */);
      if (!FastCacheCompatibility.execute(cmd)) {
        throw new FastCacheException(FC_NOTFOUND); // FIXME code : not found
      }
    }
  }

  /**
   * Same logic as the overload above, with both the create and the update executed against the
   * given address.
   */
  public void update(int tableId, byte[] key, byte[] value, FastCacheTimer dbTimer, boolean doCreate, String address)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    boolean useTimer = (dbTimer == null) || !dbTimer.useSameTimer;
    if (doCreate) {
      if (!useTimer) {
        throw new FastCacheException(FC_INVTIMER); // FIXME code : bad param
      }
      FastCacheCompatibility.execute(new CreateCommand(tableId, key, value, FastCacheCompatibility.getFCTimer(dbTimer),
          true, null /* listener */), address);
    }
    else {
      int updateMode = UpdateCommand.UPDATE_VALUE;
      FCTimer fcTimer = null;
      if (useTimer) {
        updateMode |= UpdateCommand.UPDATE_TIMER;
        fcTimer = FastCacheCompatibility.getFCTimer(dbTimer);
      }
      else {
        // keep the current timer
        updateMode |= UpdateCommand.RESTART_TIMER;
      }
      UpdateCommand cmd = new UpdateCommand(tableId, key, value, fcTimer, updateMode, null /* listener */);
      if (!FastCacheCompatibility.execute(cmd, address)) {
        throw new FastCacheException(FC_NOTFOUND); // FIXME code : not found
      }
    }
  }

  public void setTimer(int tableId, byte[] key, int timer)
      throws FastCacheException {
    setTimer(tableId, key,(timer==0?null:new FastCacheTimer(timer)));
  }

  /**
   * Changes only the timer: the value is null and the mode is UPDATE_TIMER alone. A missing key
   * throws FC_NOTFOUND.
   */
  public void setTimer(int tableId, byte[] key, FastCacheTimer dbTimer)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    UpdateCommand cmd = new UpdateCommand
      (tableId, key, null, FastCacheCompatibility.getFCTimer(dbTimer),
       UpdateCommand.UPDATE_TIMER, null /* listener */);
    if (!FastCacheCompatibility.execute(cmd))
      throw new FastCacheException(FC_NOTFOUND); // FIXME code : not found
  }

  //
  //
  //  copy from :FCTimer includes/FCConstants.h
  //     // Duration is coded on 31 bits : 0 to (2^31-1) seconds, e.g. 68 years
  //     // Duration 0 is a special case : means Infinite Duration
  //
  //  Retourne un Long contenant 
  //  duration (nombre de seconde du timer sur les poids faibles le MSB =1 si infini)
  //  timeLeft (nombre de seconde du timer sur les poids forts le MSB =1 si infini)
  public long getTimer(int tableId, byte[] key) throws FastCacheException {
    // Packs the timer into one long: the duration goes in the low 32 bits, the time left in the
    // high 32 bits, and bit 31 is set when the timer will become permanent. For duration 60 and
    // time left 45, the result is (45<<32)|60. If no timer object comes back, the result is 0.
    FastCacheTimer timer = getTimerObject(tableId, key);
    if (timer == null) return 0;
    long ret=timer.getDuration() & ~0L;
    // The cast to long comes before the shift; shifting an int by 32 would leave it unchanged.
    ret |= ((long)timer.getTimeLeft() << 32);
    if (timer.willBecomePermanent())
      ret |= 0x80000000L;
    return ret;
  }

  /**
   * Reads only the timer (GET_TIMER). A missing key throws FC_NOTFOUND, and the FCTimer is
   * converted to the API type.
   */
  public FastCacheTimer getTimerObject(int tableId, byte[] key)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    GetCommand cmd =
      new GetCommand(tableId, key, GetCommand.GET_TIMER, null /* listener */);
    if (!FastCacheCompatibility.execute(cmd))
      throw new FastCacheException(FC_NOTFOUND); // FIXME code : not found
    return FastCacheCompatibility.getTimerObject(cmd.getFCTimer());
  }

  /**
   * A missing key throws FC_NOTFOUND; putObject and putFcSerializable depend on that code to treat
   * removing an absent key as a no-op.
   */
  public void remove(int tableId, byte[] key)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    RemoveCommand cmd =
      new RemoveCommand(tableId, key, null /* listener */);
    if (!FastCacheCompatibility.execute(cmd))
      throw new FastCacheException(FC_NOTFOUND); // FIXME code : not found
  }

  /**
   * Same as remove above, executed against the given address.
   */
  public void remove(int tableId, byte[] key, String address)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    RemoveCommand cmd =
      new RemoveCommand(tableId, key, null /* listener */);
    if (!FastCacheCompatibility.execute(cmd, address))
      throw new FastCacheException(FC_NOTFOUND); // FIXME code : not found
  }

  // ---------------------- locks ---------------------------

  public void lock(int tableId, byte[] key, boolean doLock)
      throws FastCacheException {
    // doLock picks between a LockCommand with 0L and GET_NONE, whose failure becomes FC_LOCKAGAIN,
    // and an UnLockCommand, whose failure becomes FC_NOLOCK.
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    if (doLock) {
      LockCommand cmd =
        new LockCommand(tableId, key,0L, LockCommand.GET_NONE, null /* listener */);
      if (!FastCacheCompatibility.execute(cmd))
        throw new FastCacheException(FC_LOCKAGAIN); // FIXME code : already locked
    }
    else {
      UnLockCommand cmd =
        new UnLockCommand(tableId, key, null /* listener */);
      if (!FastCacheCompatibility.execute(cmd))
        throw new FastCacheException(FC_NOLOCK); // FIXME code : lock release error
    }
  }

  // ---------------------- list commands --------------------

  private EnumCommand.List list=null;
  /**
   * Monitor for the enumeration state. list is used when no table ids are distributed, and
   * multiList holds one EnumCommand.List per instance when some are.
   */
  private Object listLock = new Object();
  private ArrayList multiList =new ArrayList();
  
 
  /**
   * Calls listDone first, which re-enters listLock in the same thread, so any earlier enumeration
   * is closed. With distributed table ids, each instance is enumerated, non-empty lists are kept
   * and sizes are summed. If this tableId is not among them, the loop stops after the first
   * instance. Otherwise a single EnumCommand goes through execute. getValues picks GET_ALL over
   * GET_TIMER. The return value is the total entry count.
   */
  public int listSetup(int tableId, byte[] key, boolean getValues)
      throws FastCacheException {
    int countList=0;
    synchronized(listLock) {
      listDone();
      Collection tids = FastCacheCompatibility.getDistributedTableIds();
      if(null != tids && tids.size()!=0)
      {
        EnumCommand cmd = null;
        Enumeration enumer = FastCacheCompatibility.getFCInstances().elements();
        while (enumer.hasMoreElements())
        {
          com.caltarex.fc.FastCache fastcache = (com.caltarex.fc.FastCache)enumer.nextElement();
          cmd=null;
          EnumCommand.List localList=null;
          try
          {
            if (fastcache != null)
            { 
              cmd = new EnumCommand(tableId, key, getValues ? EnumCommand.GET_ALL : EnumCommand.GET_TIMER, 0 /* load size */, null /* listener */);
              //intialize
              cmd.setCompleted(false);
              cmd.setList(null);
              cmd.setLoadSize(0);
              fastcache.execute(cmd);
              localList=cmd.getList();
              if((localList.size())>0){
                multiList.add(localList);
              }
              countList+=localList.size();
            }
            // tableId is autoboxed to Integer for the contains lookup.
            if(! FastCacheCompatibility.getDistributedTableIds().contains(tableId)) {
              break;
            }
          }
          catch(com.caltarex.fc.FCException fce)
          {
            throw FastCacheCompatibility.getFastCacheException(fce);
          }
        }
        return countList;
      }  // if distributed table
      else        
      {
        EnumCommand cmd = new EnumCommand(tableId, key, getValues ? EnumCommand.GET_ALL : EnumCommand.GET_TIMER, 0 /* load size */, null /* listener */);
        FastCacheCompatibility.execute(cmd);
        list = cmd.getList();
        
        
        return list.size();
      }
    } // synchronized
  }
        
  /**
   * Returns the next batch of entries from the lists prepared by listSetup, removing each one from
   * its list once copied. A maxToLoad of 0, or one at least as large as what is left, loads
   * everything remaining. In distributed mode each kept list advances by up to maxToLoad, so one
   * call can return up to maxToLoad entries per list. An empty Vector means every entry has
   * already been returned.
   */
  public Vector listEntries(int maxToLoad) 
      throws FastCacheException {
    synchronized(listLock) {
      Collection tids = FastCacheCompatibility.getDistributedTableIds();
      if(null != tids && tids.size()!=0)
      {
        // Because listSetup keeps only non-empty lists, a distributed enumeration that matched
        // nothing also ends up here with FC_NOLIST.
        if(multiList==null || multiList.toArray().length ==0)
          throw new FastCacheException(FC_NOLIST); // FIXME code :  not setup yet
        Vector responses = new Vector();
        for (int i=0; i<multiList.size(); i++) {
          EnumCommand.List list = (EnumCommand.List)multiList.get(i);
          if (list == null) {
            throw new FastCacheException(FC_NOLIST); // FIXME code :  not setup yet
          }
          int current = list.loaded();
          if (current != list.size()) { // not fully loaded yet
            // Example: size 10, loaded 4. A maxToLoad of 6 covers the 6 left, so the load size is
            // -1 and entries 4 to 9 are read; a maxToLoad of 3 sets the load size to 3 and reads
            // entries 4 to 6.
            boolean remaining = (maxToLoad == 0) || (maxToLoad >= list.size()) ||
                (maxToLoad >= (list.size() - list.loaded()));
            EnumCommand cmd = list.getEnumCommand();
            cmd.setLoadSize(remaining ? -1 : maxToLoad);
            FastCacheCompatibility.execute(cmd);
            int entriesLeft = 0;
            int itemsToRead = remaining ? list.size() : current + maxToLoad;
            // Measured after execute, so every entry in this batch carries the count still
            // unloaded after the batch.
            entriesLeft = list.size() - list.loaded();
            for (int j=current; j<itemsToRead; j++) {
              Entry entry = new Entry(cmd.getTableId(), FC_LIST_EVT,
                  entriesLeft, list.getKey(j), list.getValue(j));
              entry.setTimer(list.getFCTimer(j));
              responses.add(entry);
              // Each slot is discarded right after its key, value and timer are copied into the
              // Entry.
              list.discard(j);
              // garbage collection may be useful here !!!
            }
          }
        } // for multiList
        
        return responses; // will be empty if no more entries
      }
      else 
      {
        // Thrown when listSetup has not run, or when listDone has already closed the list.
        if (list == null)
          throw new FastCacheException(FC_NOLIST); // FIXME code :  not setup yet
        int current = list.loaded();
        if (current == list.size()) { // fully loaded
          return new Vector(); // is this the best way ?
        }
        
        boolean remaining = (maxToLoad == 0) || (maxToLoad >= list.size()) ||
            (maxToLoad >= (list.size() - list.loaded()));
        EnumCommand cmd = list.getEnumCommand();
        cmd.setLoadSize(remaining ? -1 : maxToLoad);
        FastCacheCompatibility.execute(cmd);
        Vector responses = new Vector();
        int entriesLeft = 0;
        int itemsToRead = remaining ? list.size() : current + maxToLoad;
        entriesLeft = list.size() - list.loaded();
        for (int i=current; i<itemsToRead; i++) {
          Entry entry = new Entry(cmd.getTableId(), FC_LIST_EVT,
              entriesLeft, list.getKey(i), list.getValue(i));
          entry.setTimer(list.getFCTimer(i));
          responses.add(entry);
          list.discard(i);
          // garbage collection may be useful here !!!
        }
        return responses; // may be empty Entry array if no more entries
      } // close else not distributed
    } // close synchronized
  }
 




  /**
   * Closes and forgets the current enumeration lists. Calling it with nothing set up does nothing.
   * It picks the branch from the current distributed table ids, as listSetup does.
   */
  public void listDone() throws FastCacheException {
    synchronized (listLock) {
      Collection tids = FastCacheCompatibility.getDistributedTableIds();
      if(null != tids && tids.size()!=0)
      {
        for (int i=0; i<multiList.size(); i++) {
          EnumCommand.List localList = (EnumCommand.List)multiList.get(i);
          if (localList != null) {
            localList.close();
            localList = null;
          }
        } 
        multiList.clear();
      }else {
        if (list != null) {
          list.close();
          list = null;
        }
      }
    }
  }
  
  // ---------------------- listenning commands ---------------------------

  private ArrayList listenCriteria = new ArrayList();
  /**
   * At most one active listener per instance. listenCriteria doubles as the monitor that guards
   * this field, the criteria list and getListDoneEvent.
   */
  private FastCacheCompatibility.Listener listener;

  /**
   * Adds one criterion to be used by the next activateListener, and is rejected while a listener
   * is active. FC_LISTDONE_EVT in the mask arms the list-done flag, FC_SKIP_VALUE requests timers
   * only (GET_TIMER instead of GET_ALL), and the mask is translated with getAPIEvents.
   */
  public void setListenCriteria(int tableId, int mask, byte[] selector)
      throws FastCacheException {
    synchronized (listenCriteria) {
      if (listener != null)
        throw new FastCacheException(FC_ACTLISTEN); // FIXME code : already active
      if ((mask & FC_LISTDONE_EVT) != 0) {
        getListDoneEvent = true;
      }
      int entryScope = (mask & FC_SKIP_VALUE) != 0 ? FCEntryListenerCriteria.GET_TIMER : FCEntryListenerCriteria.GET_ALL;
      listenCriteria.add(new FCEntryListenerCriteria(tableId, selector, FastCacheCompatibility.getAPIEvents(mask), entryScope));
    }
  }
  
  /**
   * Requires at least one criterion. The finally block clears the criteria and the list-done flag
   * whether activation succeeds or throws, so after a failure the criteria must be set again.
   */
  public void activateListener(boolean isAtomic)
      throws FastCacheException {
    synchronized (listenCriteria) {
      if (listener != null)
        throw new FastCacheException(FC_ACTLISTEN); // FIXME code : already active
      if (listenCriteria.size() == 0) {
        throw new FastCacheException(FC_NOLISTEN); // FIXME code : bad parameters FIXME no criterium set
      }
      try {
        listener = FastCacheCompatibility.activateListener(isAtomic, this, listenCriteria, getListDoneEvent);
        if (listener == null) {
          throw new FastCacheException(FC_NOLISTEN); // FIXME code : bad parameters FIXME no criterium set
        }
      } finally {
        listenCriteria.clear(); // FIXME da sure ?
        getListDoneEvent =  false;
      }
    }
  }


  /**
   * Defaults to atomic activation.
   */
  public void activateListener() throws FastCacheException {
    activateListener(true);
  }

  /**
   * The listener is read under the lock, but getNextEntry runs outside it, so disconnect or other
   * synchronized calls are not held up meanwhile. On failure the listener is closed unless it is
   * already dead, and the field is cleared only if it still points to the same listener, so one
   * activated in the meantime is kept. The exception is then rethrown.
   */
  public Entry getEvent()
      throws FastCacheException {
    FastCacheCompatibility.Listener current;
    synchronized (listenCriteria) {
      if (listener == null)
        throw new FastCacheException(FC_NOLISTEN); // FIXME code : not active
      current = listener;
    }
    try {
      return(current.getNextEntry());
    }
    catch (FastCacheException e) {
      synchronized (listenCriteria) {
        if (!current.dead) {
          current.close();
        }
        if (listener == current)
          listener = null;
      }
      throw e;
    }
  }

  // TODO : contrler le timeOut et les tid manquants!!!
  public void ping() throws FastCacheException
  {
    // Runs a SizeCommand on table 0 against every instance and stops at the first one that is null
    // (init error) or that throws (connection lost, with that instance's address in the message).
    SizeCommand cmd = new SizeCommand(0, null, null);
    Enumeration enumer = FastCacheCompatibility.getFCInstances().elements();
    while (enumer.hasMoreElements())
    {
      com.caltarex.fc.FastCache fastcache = (com.caltarex.fc.FastCache)enumer.nextElement();
      if ( fastcache == null)
      {
        throw new FastCacheException("fcdb connection init error");
      }
      try
      {
        fastcache.execute(cmd);
      }
      catch(com.caltarex.fc.FCException exc)
      {
           throw new FastCacheException("fcdb connection lost : " + fastcache.getFCAddress().toString());
      }
    }
  }
  
  /**
   * Clears the table on every non-null instance; the first FCException stops the loop, so later
   * instances are left uncleared.
   */
  public void flush(int tableId) throws FastCacheException {
    ClearCommand cmd = new ClearCommand(tableId, null);
    Enumeration enumer = FastCacheCompatibility.getFCInstances().elements();
    while (enumer.hasMoreElements())
    {
      com.caltarex.fc.FastCache fastcache = (com.caltarex.fc.FastCache)enumer.nextElement();
      try
      {
        if (fastcache != null)
        {
          fastcache.execute(cmd);
        }
      }
      catch(com.caltarex.fc.FCException exc)
      {
        throw FastCacheCompatibility.getFastCacheException(exc);
      }
    }
  }

  /**
   * Inner (non-static) class, so each Entry is tied to a FastCache instance. Its constructor is
   * package-private, and code elsewhere uses newEntry. Key and value keep the arrays they are
   * given.
   */
  public class Entry {
    Entry(int tableId, int event, int entriesLeft, byte[] key, byte[] value) {
      this.tableId = tableId;
      this.event = event;
      this.entriesLeft = entriesLeft;
      this.key = key;
      this.value = value;
    }
    public int getTableId() { return(tableId); }
    public int getEntriesLeft() { return(entriesLeft); }
    public int getEvent() { return(event); }
    public byte[] getKey() { return(key); }
    public byte[] getValue() { return(value); }
    public FCTimer getTimer() { return(timer); }
    public void setTimer(FCTimer timer) { this.timer = timer; }
    
    private int tableId, event, entriesLeft;
    private byte[] key = null;
    private byte[] value = null;
    /**
     * Package-visible and set only through setTimer after construction; it stays null unless set.
     */
    FCTimer timer = null;
  }

  /**
   * Public factory, needed because Entry is an inner class with a package-private constructor.
   */
  public Entry newEntry(int tableId, int event, int entriesLeft, byte[] key, byte[] value) {
    return new Entry(tableId, event, entriesLeft, key, value);
  }

  // ---------------------- Administration Commands --------------------
  
  public void shutdown(boolean clean, boolean restart) throws FastCacheException
  {
    // clean selects TARGET_MASTER and otherwise TARGET_SLAVE; the result of execute is ignored.
    ShutdownCommand cmd = new ShutdownCommand(clean ? TargetedCommand.TARGET_MASTER : TargetedCommand.TARGET_SLAVE, null /* listener */);

    FastCacheCompatibility.execute(cmd);
  }

  public void snap(boolean snap) throws FastCacheException
  {
    // Same mapping as shutdown: true targets the master and false the slave.
    SnapCommand cmd = new SnapCommand(snap ? TargetedCommand.TARGET_MASTER : TargetedCommand.TARGET_SLAVE, null /* listener */);
    FastCacheCompatibility.execute(cmd);
  }
  
  public Stats getStats() throws FastCacheException
  {
    // Queries the master's state and wraps it as a Stats bound to this instance.
    StateCommand cmd = new StateCommand(TargetedCommand.TARGET_MASTER, null /* listener */);
    FastCacheCompatibility.execute(cmd);
    return FastCacheCompatibility.getStats(this, cmd.getState());
  }

  private volatile int returnedStatus;
  private volatile int returnedInt;

  public int trace(boolean on, int level) throws FastCacheException
  {
    // on selects the master target and otherwise the slave target; the previous level reported by
    // the command is returned.
    TraceCommand cmd = new TraceCommand(on ? TargetedCommand.TARGET_MASTER : TargetedCommand.TARGET_SLAVE, level, null /* listener */);

    FastCacheCompatibility.execute(cmd);
    return cmd.getOldLevel();
    // FIXME utiliser returnedInt pour retourner l'ancien param
  }

  public int backupTimer(boolean on, int period) throws FastCacheException
  {
    // Same targeting as trace, returning the period in effect before this call.
    BackupCommand cmd = new BackupCommand(on ? TargetedCommand.TARGET_MASTER : TargetedCommand.TARGET_SLAVE, period, null /* listener */);

    FastCacheCompatibility.execute(cmd);
    return cmd.getOldPeriod();
  }

  public void loadCertificates(byte[] certificates) throws FastCacheException
  {
    // The result of execute is ignored, so no failure code is raised from it here.
    CertCommand cmd = new CertCommand(certificates, null /* listener */);

    FastCacheCompatibility.execute(cmd);
  }

  // --------------------------------------------------------------
  // ------ Serialization api

  public void putObject(int tableId, byte[] key, Object object, int timer)
      throws FastCacheException {
    putObject(tableId, key, object, (timer==0?null:new FastCacheTimer(timer)));
  }
  
  /**
   * A null object removes the key, and a missing key is not an error. Otherwise the object goes
   * through standard Java serialization, any Throwable becomes FC_UNEXPECTED, and the bytes are
   * stored via update with doCreate, so an existing value is overwritten and a useSameTimer timer
   * is rejected.
   */
  public void putObject(int tableId, byte[] key, Object object, FastCacheTimer dbTimer)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    if (object == null) {
      try {
        remove(tableId, key);
      } catch (FastCacheException fce) {
        if (fce.getCode() != FC_NOTFOUND) // certainly not optimal
          throw fce;
      }
      return;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(object);
      oos.flush();
    } catch (Throwable t) {
      throw new FastCacheException(FC_UNEXPECTED, t); // FIXME code
    }
    update(tableId, key, baos.toByteArray(), dbTimer, true);
    return;
  }
  
  /**
   * A null key throws NullPointerException here rather than FC_NOKEY. A missing key returns null.
   * A stored empty value makes get return null, which then fails inside the stream constructor and
   * comes back as FC_UNEXPECTED.
   */
  public Object getObject(int tableId, byte[] key)
      throws FastCacheException {
    if (key == null)
      throw new NullPointerException();
    try {
      byte[] value = get(tableId, key);
      ByteArrayInputStream bais = new ByteArrayInputStream(value);
      ObjectInputStream ois = new ObjectInputStream(bais);
      return ois.readObject();
    } catch (FastCacheException fce) {
      if (fce.getCode() == FC_NOTFOUND) // not found
        return null;
      throw fce;
    } catch (Exception e) {
      throw new FastCacheException(FC_UNEXPECTED, e); // FIXME code
    }
  }

  public void putFcSerializable(int tableId, byte[] key, FastCacheSerializable object, int timer)
      throws FastCacheException {
    putFcSerializable(tableId, key, object, (timer==0?null:new FastCacheTimer(timer)));
  }

  /**
   * Same null and overwrite rules as putObject, but the object writes its own fields through
   * writeToDbase on a DataOutputStream instead of Java serialization.
   */
  public void putFcSerializable(int tableId, byte[] key, FastCacheSerializable object, FastCacheTimer dbTimer)
      throws FastCacheException {
    if (key == null)
      throw new FastCacheException(FC_NOKEY); // FIXME code
    if (object == null) {
      try {
        remove(tableId, key);
      } catch (FastCacheException fce) {
        if (fce.getCode() != FC_NOTFOUND) // certainly not optimal
          throw fce;
      }
      return;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      object.writeToDbase(new DataOutputStream(baos));
      baos.flush();
    } catch (Throwable t) {
      throw new FastCacheException(FC_UNEXPECTED, t); // FIXME code
    }
    update(tableId, key, baos.toByteArray(), dbTimer, true);
  }

  /**
   * Fills the caller's object in place through readFromDbase and returns true. A missing key
   * returns false and leaves the object untouched. Other failures become FC_UNEXPECTED.
   */
  public boolean getFcSerializable(int tableId, byte[] key, FastCacheSerializable emptyObject)
      throws FastCacheException {
    if (key == null)
      throw new NullPointerException();
    try {
      byte[] value = get(tableId, key);
      ByteArrayInputStream bais = new ByteArrayInputStream(value);
      emptyObject.readFromDbase(new DataInputStream(bais));
      return true;
    } catch (FastCacheException fce) {
      if (fce.getCode() == FC_NOTFOUND) // not found
        return false;
      throw fce;
    } catch (Exception e) {
      throw new FastCacheException(FC_UNEXPECTED, e); // FIXME code
    }
  }

  /**
   * Set by setListenCriteria, passed on by activateListener and reset there and in disconnect.
   */
  private boolean getListDoneEvent = false;

  /** disconnect one FastCacheConnection */
  public void disconnect() {
    // Listener state is torn down under its own monitor before listDone takes listLock, so the two
    // locks are never held together here. Exceptions from listDone are printed rather than thrown.
    synchronized(listenCriteria) {
      listenCriteria.clear();
      getListDoneEvent =  false;
      if (listener != null)
      {
        listener.close();
        listener=null;
      }   
    }
    try {
      listDone();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  // **************************** STATS *********************************/
  
  public class Stats {

    /**
     * Snapshot values copied once at construction; nothing in this class changes them afterwards.
     */
    private int clients;
    private int buffers;
    private int bytes;
    private int entries;

    /**
     * Parameter order is clients, entries, buffers, bytes, which differs from the field
     * declaration order.
     */
    Stats(int clients, int entries, int buffers, int bytes) {
      this.clients = clients;
      this.entries = entries;
      this.buffers = buffers;
      this.bytes = bytes;
    }

    /** nb of clients connected to the fastcache. */
    public int getClients() {
      return(clients);
    }

    /** nb of entries in the fastcache. */
    public int getEntries() {
      return(entries);
    }

    /** nb of shared buffers in the fastcache. */
    public int getBuffers() {
      return(buffers);
    }

    /** nb of free bytes in the shared buffers zone. */
    public int getBytes() {
      return(bytes);
    }

  }

  /**
   * Public factory for the inner Stats class, with the same argument order as its constructor.
   */
  public Stats newStats(int clients, int entries, int buffers, int bytes) {
    return new Stats(clients, entries, buffers, bytes);
  }
  
  /**
   * Returns null when no listener is active, including after getEvent has dropped a failed
   * listener.
   */
  public FastCacheCompatibility.Listener getListener()
  {
    return listener;
  }
}
