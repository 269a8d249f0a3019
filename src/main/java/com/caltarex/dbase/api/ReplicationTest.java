package com.caltarex.dbase.api;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class ReplicationTest 
{
  /*
   * Test tool for testing database replication operations.  This program
   * requires read access to environment.properties for extracting
   * program paths.
   *
   * ReplicationTest <autoclearTableId> <standardTableId>
   *
   * The procedure is first to run the master only with a backup existing,
   * then a Slave which will synchronize with the master once it is started
   * and finally to stop the master whereupon the slave would assume
   * responsibility.
   */
  private static Map     startCommands          = new TreeMap();        /* Start script command for each database     */
  private static Map     dbNames                = new TreeMap();        /* Display name for each database address     */
  private static String  binPath                = null;                 /* Installation bin path, also the threads' lock */
  private static String  defaultMasterAddress   = null;                 /* Master computer address and port           */
  private static String  defaultSlaveAddress    = null;                 /* Slave computer address and port            */
  private static String  masterAddress          = null;                 /* Current master computer address and port   */
  private static String  slaveAddress           = null;                 /* Current slave computer address and port    */
  private static boolean masterActive           = false;                /* If active, the master database is running  */
  private static boolean slaveActive            = false;                /* If active, the slave database is running   */
  private static FastCache handle;                                      /* Our database handle                        */
  private static int autoclearId;                                       /* Table identifier for autoclear key/entries */
  private static int standardId;                                        /* Table identifier for non-autoclear keys    */
  private static int location                   = 0;                    /* Current column location - used by start/end Display function  */

  /**
   * Reset by waitLoops and incremented under the binPath lock by each thread that finishes its
   * passes.
   */
  private volatile int completedLoops = 0;                              /* Number of completed test threads loops     */
  private TestThread [] threads = new TestThread[NUM_THREADS];          /* Array of thread objects                    */

  private static final int NUM_ENTRIES          = 2000;                 /* Number of entries to create in table       */
  private static final int NUM_THREADS          = 50;                   /* Number of threads to use                   */
  private static final int NUM_LOOPS            = 20;                   /* Number of loops for each thread            */
  private static final int LINE_SIZE            = 80;                   /* Maximum length of status lines             */

  public static void main(String args[])
  {
    try
      {
        // Missing or non-numeric arguments land in the catch below, which prints the usage line
        // and exits with status 1.
        autoclearId = Integer.parseInt(args[0]);
        standardId = Integer.parseInt(args[1]);
      }
    catch (Exception ex)
      {
        System.out.println("Invalid syntax: ReplicationTest <autoclearId> <standardId>");
        System.exit(1);
      }

    System.out.println();
    System.out.println("This test tool validates the database replication functions.");
    System.out.println("Please make sure that no other application is using the");
    System.out.println("database while this test is running as this would interfere");
    System.out.println("with the tests.");
    System.out.println();

    // Setup the list of commands for starting the master and slave databases.
    // This includes extracting the path information from the
    // environment.properties file.
    String slaveScriptPath = null;
    String masterScriptPath = null;
    String masterHost = null;
    String slaveHost = null;

    addDisplayString("Initializing");

    try
      {
        addDisplayString(".");
        String envFile = "/environment.properties";
        // Lookup order: the classpath through FastCache, then through Object, then through the
        // context class loader, and finally a file in the working directory. The leading slash
        // makes the class-relative lookups absolute.
        InputStream is = FastCache.class.getResourceAsStream(envFile);
        if (is == null)
          is = Object.class.getResourceAsStream(envFile);
        if (is == null)
          {
             ClassLoader tmpLoader = Thread.currentThread().getContextClassLoader();
             is = tmpLoader.getResourceAsStream(envFile);
          }
        if (is == null)
          is = new FileInputStream("environment.properties");
        Properties envProps = new Properties();
        envProps.load(is);
        binPath = envProps.getProperty("environment.INSTALL_DIR")+"/bin/";
        masterScriptPath = slaveScriptPath = (envProps.getProperty("environment.INSTALL_DIR")+"/scripts/start/");
        is.close();
      }
    catch (Exception ex)
      {
        fatal("Unable to get execution paths");
      }

    // Now the database addresses from dbCache.properties
    try
      {
        addDisplayString(".");
        String dbFile = "/dbCache.properties";
        InputStream is = FastCache.class.getResourceAsStream(dbFile);
        if (is == null)
          is = Object.class.getResourceAsStream(dbFile);
        if (is == null)
          {
             ClassLoader tmpLoader = Thread.currentThread().getContextClassLoader();
             is = tmpLoader.getResourceAsStream(dbFile);
          }
        if (is == null)
          is = new FileInputStream("dbCache.properties");
        Properties dbProps = new Properties();
        dbProps.load(is);
        masterHost               = dbProps.getProperty("dbCache.host");
        // The host is resolved to a numeric address plus the port. startDatabase compares these
        // strings with the entries of getAddressingData, so they must be in the same form or a
        // started database is never recognized.
        defaultMasterAddress     = InetAddress.getByName(masterHost).getHostAddress() + ":" + dbProps.getProperty("dbCache.port");
        startCommands.put(defaultMasterAddress, masterScriptPath+"startDatabase.sh");
        dbNames.put(defaultMasterAddress, "DB1");
        slaveHost                = dbProps.getProperty("dbCache.host1");
        // startCommands and dbNames are keyed by address, so the slave address must differ from
        // the master address or its entry replaces the master's.
        defaultSlaveAddress      = InetAddress.getByName(slaveHost).getHostAddress() + ":" + dbProps.getProperty("dbCache.port1");
        startCommands.put(defaultSlaveAddress, slaveScriptPath+"startSlaveDatabase.sh");
        dbNames.put(defaultSlaveAddress, "DB2");
        is.close();
      }
    catch (Throwable ex)
      {
        fatal("Unable to retrieve database addressing information from dbCache.properties");
      }

    // Finally we can connect to the database.  If this does not succeed
    // we will just exit.
    try
      {
        addDisplayString(".");
        handle = new FastCache();
      }
    catch (Exception ex)
      {
        fatal("Unable to get FastCache handle (" + ex + ")");
      }

    // Assume that both are down.
    masterAddress = defaultMasterAddress;
    slaveAddress = defaultSlaveAddress;

    // If no exception is thrown, at least one database is running, so get
    // the status information.
    try
      {
        Vector addressingData = handle.getAddressingData();

        // If there is only one address, and it is not the master then
        // stop it and restart it because the master must be the
        // first to start.
        if (addressingData.size() == 1)
          {
            // A single running database answers as master. Marking only masterActive lets a later
            // stop with FC_ADDRESS clear it and restore the default addresses before the restarts.
            masterActive = true;
            if (defaultMasterAddress.equals(addressingData.elementAt(0)))
              startDatabase(false);
            else
              {
                // The running database is not the default master. It is stopped first so that the
                // default master can start as master and the default slave can then join it.
                stopDatabase(true);
                startDatabase(true);
                startDatabase(false);
              }
          }
        if (addressingData.size() == 2)
          {
            slaveActive = true;
            masterActive = true;
            if (!defaultMasterAddress.equals(addressingData.elementAt(0)) ||
              !defaultSlaveAddress.equals(addressingData.elementAt(1)))
              {
                // Both are running but it is not with the master first.
                // Stop (in either order) then restart with the master first.
                stopDatabase(false);
                // The slave is stopped first, so stopping the master finds slaveActive false and
                // accepts FC_ADDRESS. Both flags are then false, and the starts below use the default
                // addresses.
                stopDatabase(true);
                startDatabase(true);
                startDatabase(false);
              }
          }
      }
    catch (Exception ex)
      {
        // Neither database is active, so simply start them, the
        // Master before the Slave.
        startDatabase(true);
        startDatabase(false);
      }

    // Both are started now with the Master first.
    endDisplayString();

    // Invoke the test.
    new ReplicationTest().runTests();
  }

  // Private constructor; only main creates an instance.
  private ReplicationTest()
  {
  }

  private void runTests()
  {
    // Flush the entries in the tables as we are going to run basic
    // tests first.
    try
      {
        // Both tables must start empty, because checkEntriesCount compares against exact totals.
        handle.flush(autoclearId);
        handle.flush(standardId);
      }
    catch (Exception ex)
      {
        fatal("Unable to flush entries (" + ex + ")");
      }

    System.out.println("Running basic replication tests...");
    runBasicTest();

    System.out.println("Running load tests until killed...");
    runLoadTest();

    System.exit(0);
  }

  /*
   * The basic test shows that the key/entries survive database switches
   * (both cases), shutdown (even if auto clear specified) but that the
   * locks will have been lost as well as the keys following a disconnect
   * but only if the autoclear is specified.
   */
  private void runBasicTest()
  {
    addDisplayString("   Creating " + NUM_ENTRIES + " standard and autoclear entries...");
    createEntries(standardId);
    createEntries(autoclearId);
    checkEntries(standardId);
    checkEntries(autoclearId);
    endDisplayString();

    addDisplayString("   All entries survive database switch:");
    // The former slave becomes master and must already hold every entry.
    stopDatabase(true);
    checkEntries(standardId);
    checkEntries(autoclearId);
    endDisplayString();

    addDisplayString("   All entries survive resync:");
    // The former master rejoins as slave and has to resync. Stopping the current master then makes
    // the resynced copy the only source of the entries.
    startDatabase(false);
    stopDatabase(true);
    checkEntries(standardId);
    checkEntries(autoclearId);
    endDisplayString();

    addDisplayString("   Only standard entries left after disconnect:");
    // Disconnecting is expected to drop the autoclear keys and any locks held by this handle,
    // while standard keys remain.
    handle.disconnect();
    checkEntries(standardId);
    // A null prefix is passed wherever the full table total is expected.
    checkEntriesCount(autoclearId, null, 0);
    endDisplayString();

    addDisplayString("   Removal occurs on both sides:");
    startDatabase(false);
    checkEntries(standardId);
    checkEntriesCount(autoclearId, null, 0);

    // Remove all of the standard entries
    try
      {
        int index;
        for (index = 0; index < NUM_ENTRIES; index++)
          {
            String name = "PUT ENTRY " + index;
            handle.remove(standardId, name.getBytes());
          }
      }
    catch (Exception ex)
      {
        fatal("Unable to remove entry (" + ex + ")");
      }

    // Check that the entries disappeared on both sides
    checkEntriesCount(autoclearId, null, 0);
    checkEntriesCount(standardId, null, 0);

    // Now shutdown the master and see if the disappearance is
    // preserved.
    stopDatabase(true);
    checkEntriesCount(autoclearId, null, 0);
    checkEntriesCount(standardId, null, 0);
    endDisplayString();


    addDisplayString("   Creating locked entry:");
    startDatabase(false);

    // Write the key/entry first and then lock them
    try
      {
        // A null value with the same key name as the load entries, but without the index suffix,
        // so it cannot clash with the removed numbered keys.
        handle.put(standardId, "PUT ENTRY".getBytes(), null, 0);
      }
    catch (Exception ex)
      {
        fatal("Unable to create entry (" + ex + ")");
      }

    try
      {
        handle.lock(standardId, "PUT ENTRY".getBytes(), true);
      }
    catch (Exception ex)
      {
        fatal("Unable to create entry (" + ex + ")");
      }
    endDisplayString();

    // See whether the locks survive a database switch
    addDisplayString("   Lock survives switch:");
    // The lock was taken on the old master. Locking it again from the same handle must fail if the
    // lock was replicated.
    stopDatabase(true);
    try
      {
        handle.lock(standardId, "PUT ENTRY".getBytes(), true);
        fatal("Was able to lock entry after database switch");
      }
    catch (FastCacheException ex)
      {
        // Error FC_LOCKAGAIN shows that the entry is still locked at the new master.
        if (ex.getCode() != FCConstants.FC_LOCKAGAIN)
          fatal("Unexpected FastCache exception (" + ex + ") while attempting lock");
      }
    catch (Exception ex)
      {
        fatal("Unexpected exception (" + ex + ") while attempting lock");
      }
    endDisplayString();

    // See whether locks survive a resync event.
    addDisplayString("   Lock survives initial resync:");
    startDatabase(false);
    stopDatabase(true);
    try
      {
        handle.lock(standardId, "PUT ENTRY".getBytes(), true);
        fatal("Was able to lock entry after database switch");
      }
    catch (FastCacheException ex)
      {
        // Again, this needs to be error FC_LOCKAGAIN.
        if (ex.getCode() != FCConstants.FC_LOCKAGAIN)
          fatal("Unexpected FastCache exception (" + ex + ") while attempting lock");
      }
    catch (Exception ex)
      {
        fatal("Unexpected exception (" + ex + ") while attempting lock");
      }
    endDisplayString();

    // See whether the lock survives a disconnect.
    addDisplayString("   Lock does not survive client disconnect:");
    startDatabase(false);
    // Because the lock does not survive, locking again below succeeds, and the entry is removed so
    // both tables end empty.
    handle.disconnect();

    // The lock must have been released, so locking again succeeds.
    try
      {
        handle.lock(standardId, "PUT ENTRY".getBytes(), true);
      }
    catch (Exception ex)
      {
        fatal("Unable to lock entry (" + ex + ")");
      }

    // and destroy it ...
    try
      {
        handle.remove(standardId, "PUT ENTRY".getBytes());
      }
    catch (Exception ex)
      {
        fatal("Unable to destroy entry (" + ex + ")");
      }
    checkEntriesCount(autoclearId, null, 0);
    checkEntriesCount(standardId, null, 0);
    endDisplayString();
  }

  /*
   * In this test we use several (a multiple of two) threads each
   * of which has its own database handle.  We use each updating
   * among standard and autoclear keys once they are connected and
   * then alternately stop and restart the slave and master during
   * this activity.  Each thread works on its own entries so that
   * the threads stay independent of each other.
   */
  private void runLoadTest()
  {
    int threadNumber = 0;

    // Create and start all threads, alternating standard and
    // autoclear tables.
    for (threadNumber = 0; threadNumber < NUM_THREADS; threadNumber ++)
      {
        // Even thread numbers use the standard table and odd ones the autoclear table. With 50
        // threads that is 25 each.
        threads[threadNumber] = new TestThread(threadNumber, (threadNumber &1) == 0 ? standardId : autoclearId);
        threads[threadNumber].start();
      }

    // Now repeat activities infinitely
    int count = 1;
    // Each phase waits for every thread to complete its passes before the stop, after it and after
    // the restart. Stopping the master swaps the roles, so successive rounds alternate which host
    // is master.
    while (true)
      {
        // Slave Shutdown both ways
        addDisplayString("   Slave shutdown survival(" + count + "):");
        waitLoops();
        stopDatabase(false);
        waitLoops();
        startDatabase(false);
        waitLoops();
        endDisplayString();

        // Master Shutdown both ways
        addDisplayString("   Master shutdown survival("+count+"):");
        waitLoops();
        stopDatabase(true);
        waitLoops();
        startDatabase(false);
        waitLoops();
        endDisplayString();

        count++;
      }
  }

  // Instruct the individual threads to execute their loops
  // and then wait until they are all completed before returning.
  private void waitLoops()
  {
    int index;

    // Reset before notifying, so a completion counted during the previous phase cannot satisfy
    // this wait. Each thread adds exactly one per notify.
    completedLoops = 0;
    for (index = 0; index < NUM_THREADS; index++)
      {
        threads[index].notifyNextLoop();
      }
    // Polls every 100 ms with no timeout. A thread that exits through fatal ends the whole process
    // instead of leaving this loop waiting.
    while (completedLoops != NUM_THREADS)
      {
        sleep(100);
      }
  }

  // Create the entries in the table using independently
  // numbered keys and entries ...
  private void createEntries(int tableId)
  {
    try
      {
        int index;
        for (index = 0; index < NUM_ENTRIES; index++)
          {
            String name = "PUT ENTRY " + index;
            String value = "PUT ENTRY VALUE " + index;
            handle.put(tableId, name.getBytes(), value.getBytes(), 0);
          }
      }
    catch (Exception ex)
      {
        fatal("Unable to create entry (" + ex + ")");
      }
  }

  // Retrieve each independent key and check that the
  // entry matches the expected one.
  private void checkEntries(int tableId)
  {
    // Count the matching keys
    checkEntriesCount(tableId, null, NUM_ENTRIES);

    // Check all of the entries.
    try
      {
        int index;
        for (index = 0; index < NUM_ENTRIES; index++)
          {
            String name = "PUT ENTRY " + index;
            String value = "PUT ENTRY VALUE " + index;
            if (!new String(handle.get(tableId, name.getBytes())).equals(value))
              fatal("Entry value does not match created value");
          }
      }
    catch (Exception ex)
      {
        fatal("Unable to retrieve entry (" + ex + ")");
      }
  }

  /*
   * Method to start either the master or slave database and
   * wait until the database is ready.
   */
  private static void startDatabase(boolean startMaster)
  {
    // With nothing running, the swapped roles left by earlier stops no longer apply. Without this
    // reset, the next start would use the addresses of whichever host was master last.
    if (!masterActive && !slaveActive)
      {
        // None are running.  Therefore use the original master and
        // slave addresses.
        masterAddress = defaultMasterAddress;
        slaveAddress = defaultSlaveAddress;
      }

    String originalAddress = null;
    try
      {
        Runtime runtime = Runtime.getRuntime();
        // Invoke the correct database ...
        originalAddress = startMaster ? masterAddress : slaveAddress;
        addDisplayString(" Start "+dbNames.get(originalAddress)+".");
        // The script is chosen by address, not by role. After a switch, "slave" is the former
        // master host, and it is restarted with that host's own script. waitFor only waits for the
        // script itself to finish.
        runtime.exec((String)startCommands.get(originalAddress)).waitFor();
      }
    catch (Exception ex)
      {
        fatal("Unable to execute command to start the " + (startMaster ? "master" : "slave") + " database");
      }

    // Wait until it is started by polling for its address ...
    while (true)
      {
        // Polls once per second with no limit. A database that never appears at originalAddress
        // keeps the test here until killed.
        sleep(1000);
        addDisplayString(".");
        try
          {
            Vector addressingData = handle.getAddressingData();
            int index;
            for (index = 0; index < addressingData.size(); index++)
              {
                String runningAddress = (String)addressingData.elementAt(index);
                if (runningAddress.equals(originalAddress))
                  {
                    if (index == 0)
                      masterActive = true; // First address is the master
                    else
                      slaveActive = true;
                    return;
                  }
              }
          }
        catch (FastCacheException ex)
          {
            // Error FC_ADDRESS is tolerated while the database comes up;
            // just keep polling.
            if (ex.getCode() == FCConstants.FC_ADDRESS)
              continue;
            else
              fatal("Unexpected FastCache exception when retrieving addressing data (" + ex + ")");
          }
        catch (Exception ex)
          {
            fatal("Unexpected exception while getting addressing data (" + ex + ")");
          }
      }
  }

  /*
   * Method to issue the dbshutdown to a database and reconnect
   * appropriately before continuing activity.
   */
  private static void stopDatabase(boolean master)
  {
    try
      {
        String originalAddress = master ? masterAddress : slaveAddress;
        addDisplayString(" Stop "+dbNames.get(originalAddress)+".");
        // Shut down the selected database immediately
        handle.shutdown(master, true);
      }
    catch (Exception ex)
      {
        fatal("Unable to execute dbshutdown command to stop the " + (master ? "master" : "slave") + " database");
      }

    // Wait until it is stopped by counting the number of active servers.

    int index;
    // Gives the shutdown about NUM_LOOPS seconds (20 polls of 1000 ms) to become visible before
    // failing.
    for (index = 0; index < NUM_LOOPS; index++)
      {
        sleep(1000);
        addDisplayString(".");
        try
          {
            Vector addressingData = handle.getAddressingData();
            // If there are two addresses, the shutdown is not yet
            // visible, so try again.
            if (addressingData.size() != 1)
              continue;
            else
              {
                String runningAddress = (String)addressingData.elementAt(0);
                // On a master stop, a single remaining address that is not the recorded slave does
                // not count, and polling continues.
                if (master)
                  {
                    // The remaining address must be the former slave
                    if (runningAddress.equals(slaveAddress))
                      {
                        // Reverse the master and slave addresses as the
                        // former slave is now the only running master.
                        slaveAddress = masterAddress;
                        masterAddress = runningAddress;
                        masterActive = true;
                        slaveActive = false;
                        return;
                      }
                  }
                else
                  {
                    // On a slave stop, whatever single address remains is accepted as the master,
                    // and the addresses are left as they were.
                    slaveActive = false;
                    return;
                  }
              }
          }
        catch (FastCacheException ex)
          {
            // Error FC_ADDRESS is only acceptable when the master was shut
            // down while no slave was running.
            if (ex.getCode() == FCConstants.FC_ADDRESS)
              {
                // FC_ADDRESS here means no database answers at all. That is expected only when the master
                // was the last one running, and then both flags end up false, so the next
                // startDatabase falls back to the default addresses.
                if (master && !slaveActive)
                  {
                    masterActive = false;
                    return;
                  }
                else
                  fatal("Address retrieval exception only expected on master shutdown\n" +
                        "with slave inactive. Had masterShutdown = " + master + " and slaveActive = " + slaveActive);
              }
            else
              fatal("Unexpected FastCache exception when retrieving addressing data (" + ex + ")");
          }
        catch (Exception ex)
          {
            fatal("Unexpected exception while getting addressing data (" + ex + ")");
          }
      }
    // The database did not stop within the allowed time
    fatal("Unable to stop the " + (master ? "master" : "slave") + " database in time");
  }

  /*
   * Test failure, print the associated message and exit
   * immediately
   */
  private static void fatal(String message)
  {
    // Starts on a fresh line, because a status line is usually still open when a failure occurs.
    System.out.println("\n\nTest failure:");
    System.out.println("   " + message);
    System.exit(1);
  }

  // Sleep for the indicated number of milliseconds - ignore
  // interrupt exception.
  private static void sleep(long milliseconds)
  {
    try
      {
        // An interrupt only cuts the delay short. Every caller polls again anyway.
        Thread.sleep(milliseconds);
      }
    catch (Exception ex)
      {
      }
  }

  private void checkEntriesCount(int tableId, byte [] prefix, int expectedCount)
  {
    // Count the number of keys that have been created in the tables.
    try
      {
        int keyCount = handle.countPatternKeys(tableId, prefix);
        if (keyCount != expectedCount)
          fatal("checkEntriesCount: Found " + keyCount + " matching entries, expected " + expectedCount + " entries");
      }
    catch (Exception ex)
      {
        fatal("checkEntriesCount: Unable to count entries (" + ex + ")");
      }
  }

  private static void addDisplayString(String string)
  {
    // Counts the characters since the last endDisplayString so the padding there lines up.
    location += string.length();
    System.out.print(string);
  }

  private static void endDisplayString()
  {
    int index;
    // Pads the status line to LINE_SIZE columns before "[OK]". For example, 50 printed characters
    // get 30 spaces, and a line already at 80 or more gets none.
    for (index = location; index < LINE_SIZE; index++)
      System.out.print(" ");
    System.out.println("[OK]");
    location = 0;
  }

  /*
   * This class defines individual free-running threads.
   * Each one owns its database connection and then
   * performs the same set of operations but on entries that
   * are independent of the other threads so that the
   * database just receives requests from all of the threads
   * independently.
   *
   */
  private class TestThread extends Thread
  {
    private FastCache myHandle;
    private int threadNumber;         // Entry number used to identify its entries
    private int tableId;

    // Constructor for the thread
    TestThread(int thread, int table)
    {
      threadNumber = thread;
      tableId = table;

      try
        {
          myHandle = new FastCache();
        }
      catch (Exception ex)
        {
          fatal("Unable to get new database handle (" + ex + ")");
        }
    }

    // Called by the main control thread to instruct it to
    // run one loop of the test.  It counts itself in completedLoops
    // when it is completed.
    private boolean notifyNextLoop = false;
    private void notifyNextLoop()
    {
      // binPath doubles as the lock shared by the main thread and every TestThread. It is set in
      // main before any thread exists and never reassigned, so all of them lock the same object. A
      // missing INSTALL_DIR still gives the non-null string "null/bin/".
      synchronized(binPath)
        {
          notifyNextLoop = true;
        }
    }

    // Run method - free-running thread
    public void run()
    {
      boolean runLoop;
      int loop = 0;                   // Loop counter
      // Keys contain the thread number, so no two threads touch the same entry and a value
      // mismatch can only come from the database.
      String name = "THREAD " + threadNumber + " KEY";
      String originalValue = "THREAD " + threadNumber + " ENTRY VALUE";
      String updatedValue = "THREAD " + threadNumber + " UPDATED ENTRY VALUE";

      runLoop = false;
      // The thread never stops. Outside loop mode it keeps cycling the same operations, so the
      // database is under load even while the main thread stops or starts a server.
      while (true)
        {
          // Check whether we have been notified to run one loop - we
          // only set once into that mode and reset at the end of this
          // loop.
          synchronized(binPath)
            {
              // The flag is read and cleared under the same lock that notifyNextLoop sets it
              // under, so a request is seen exactly once. A second notify before this point is
              // merged into the first.
              if (notifyNextLoop)
                {
                  notifyNextLoop = false;
                  runLoop = true;
                  // Counting starts on the pass that sees the flag, and the check below stops at
                  // zero after the decrement test, so NUM_LOOPS = 20 gives 21 full
                  // put/get/update/remove passes before the thread reports completion.
                  loop = NUM_LOOPS;
                }
            }

          // Put the key/entry in the relevant table.
          try
            {
              myHandle.put(tableId, name.getBytes(), originalValue.getBytes(), 0);
            }
          catch (Exception ex)
            {
              fatal("Thread " + threadNumber + ": Unable to create entry (" + ex + ")");
            }

          // Now retrieve it and check that it is correct.
          try
            {
              String actualValue = new String(myHandle.get(tableId, name.getBytes()));
              if (!originalValue.equals(actualValue))
                fatal("Retrieved value (" + actualValue + ") does not match expected one (" + originalValue + ")");
            }
          catch (Exception ex)
            {
              fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + ex + ")");
            }

          // Update the entry with another ...
          try
            {
              myHandle.update(tableId, name.getBytes(), updatedValue.getBytes(), 0, false);
            }
          catch (Exception ex)
            {
              fatal("Thread " + threadNumber + ": Unable to update entry (" + ex + ")");
            }

          // Now retrieve it and check that it is correct.
          try
            {
              String actualValue = new String(myHandle.get(tableId, name.getBytes()));
              if (!updatedValue.equals(actualValue))
                fatal("Retrieved value (" + actualValue + ") does not match expected one (" + updatedValue + ")");
            }
          catch (Exception ex)
            {
              fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + ex + ")");
            }

          // Just destroy the entry ...
          try
            {
              myHandle.remove(tableId, name.getBytes());
            }
          catch (Exception ex)
            {
              fatal("Thread " + threadNumber + ": Unable to destroy entry (" + ex + ")");
            }

          // If we are running loops, decrement the loop counter and
          // if we have completed them all, leave loop mode and
          // count this thread as completed.
          if (runLoop)
            {
              // Post-decrement: the values 20 down to 1 continue, and 0 ends loop mode. The
              // counter then sits at -1 until the next notify resets it.
              if (loop-- == 0)
                {
                  runLoop = false;
                  synchronized(binPath)
                    {
                      completedLoops++;
                    }
                }
            }
        }
    }
  }
}
