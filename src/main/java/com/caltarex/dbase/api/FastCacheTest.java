/*
 * Runs an end-to-end check of a FastCache database from the command line, then exits with status 0
 * on success or 1 at the first failed expectation. main parses the arguments into static settings,
 * opens the shared client handle, sets the database backup timer to 0 and keeps the previous
 * value, then runTests flushes both tables and records baseline statistics. Each test group drives
 * the handle, checks entry counts after every step and compares statistics with the baseline.
 * Progress is printed in columns through addDisplayString, putLoopCount and endDisplayString.
 * Worker and listener threads report back to the main thread through the volatile fields
 * activeThreads, loopsToRun and receivedEvent.
 */
package com.caltarex.dbase.api;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Every check either passes silently or calls fatal, which ends the whole process, so a run that
 * reaches the closing message has passed all the checks it ran.
 */
public class FastCacheTest
{
  /**
   * Not final because main replaces it with the fourth argument; it sets the entry count for the
   * put, getKey and regular multithread tests.
   */
  private static int NUM_ENTRIES = 5;   
  private final static int NUM_THREADS = 10;  
  private final static int LINE_SIZE   = 80;

  /**
   * Sizes in bytes for the large-entry tests; the getKey variant uses its own 8000-byte prefix
   * instead of LARGE_KEY_SIZE.
   */
  private final static int LARGE_KEY_SIZE   = 16000;
  private final static int LARGE_VALUE_SIZE = 32000;

  /**
   * Seconds main waits after parsing the arguments and before printing anything or connecting.
   */
  private static int sleepSec      = 10;
  /**
   * Chooses which group of tests runTests executes; "all" runs every group in turn, and any other
   * matching name runs only that group.
   */
  private static String testType  = "put";

    /**
     * Lengths in characters of the generated keys and values; values of 10 or less still give 10
     * characters, because the zero-padded sequence number alone is 10 characters long.
     */
    private static int keySize = 12;
    private static int valueSize = 15;
    
    /**
     * Thread count and entries per thread for the high-load runs; they are read from the command
     * line only when testType is "high".
     */
    private static int threadNumber = 100;
    private static int threadEntries = 2000;
    
    /**
     * Holds the database backup timer value returned when backups are disabled; restoring happens
     * only when it is positive, so the initial -1 means nothing to restore.
     */
    private static int backupTimer = -1;
    /**
     * Only decides whether main prints the warning about high-load tests; runTests chooses the
     * high-load group from testType alone.
     */
    private static boolean runHighLoadTest = false;
  /*
   * The entry point of the test tool.
   */
  public static void main(String args[])
  {
    // Any missing or non-numeric argument throws here and leads to the usage message and exit code
    // 1. Arguments 7 and 8 are read only for testType "high", so other modes can leave them out.
    try {
      autoclearId = Integer.parseInt(args[0]);
      standardId  = Integer.parseInt(args[1]);
      sleepSec    = Integer.parseInt(args[2]);
      NUM_ENTRIES = Integer.parseInt(args[3]);
      testType    = args[4];
      keySize     = Integer.parseInt(args[5]);
      valueSize   = Integer.parseInt(args[6]);
      if (testType.equalsIgnoreCase("high"))
          {
              threadNumber  = Integer.parseInt(args[7]);
              threadEntries = Integer.parseInt(args[8]);
          }
      // Multiplied to milliseconds; for example, sleepSec 10 waits 10000 ms before the banner is
      // printed.
      Thread.sleep(sleepSec * 1000);
    } catch (Exception e) {
      System.out.println("Invalid syntax: CoreTest <autoclearId> <standardId> [sleepSec] [NUM_ENTRIES] [ONLY]  [keySize] [valueSize] [threadNumber] [EntriesPerThread");
      System.exit(1);
    }


    System.out.println();
    System.out.println("This test tool validates the core functions of the database.");
    System.out.println("It can be run against a stand-alone database as well as against");
    System.out.println("two synchronized databases.");
    System.out.println();
    System.out.println("Please make sure that no other application is using the");
    System.out.println("database while this test is running as this would interfere");
    System.out.println("with the memory leak checks performed by the tester.");
    System.out.println();
    System.out.println("For the same reason, do not start a slave database while the");
    System.out.println("test is running if operating in stand-alone mode, and do not");
    System.out.println("stop any of the two databases if operating in synchronised mode.");
    // The banner ends with a prompt, but nothing is read from standard input, so the tests start
    // right after it is printed.
    if( runHighLoadTest == false )
    {
      System.out.println();
      System.out.println("WARNING: The 'runHighLoad' parameter was not specified on the");
      System.out.println("command line and the (lengthy) high load tests will not be run.");
      System.out.println();
    }
    System.out.print("Hit <RETURN> to start the tests...");
    System.out.println();


  /*
   * Create the database handle.
   */
  try {
    // This static handle is shared by the main thread, every single-handle TestThread and the
    // helper checks; failure to open it ends the run before any test.
    handle = new FastCache("FastCacheTest");
  } catch (Exception fse) {
    System.out.println("Unable to get FastCache handle (" + fse + ")");
    System.exit(1);
  }


  /*
   * Get the addressing data and start the tests.
   */
  try {
    // The vector holds one address for a stand-alone database, or the master at index 0 and the
    // slave at index 1 for a synchronized pair.
    Vector name = handle.getAddressingData();

    if (name.size() == 1)
      System.out.println("Running tests against stand-alone database at " + name.elementAt(0));
    else {
      System.out.println("Running tests against synchronized databases.");
      System.out.println("   Master is at " + name.elementAt(0));
      System.out.println("   Slave is at  " + name.elementAt(1));
    }

    // Retrieving the current backup timer value
    // and disabling backup during the tests.

    backupTimer = handle.backupTimer(true,0);

    System.out.println();
  } catch (Exception fse) {
      fse.printStackTrace();
    System.out.println("Unable to get FastCache addressing data (" + fse + ")");
    System.exit(1);
  }

    // Static setup is complete at this point; the instance created here carries only the display
    // and thread-coordination fields.
    new FastCacheTest().runTests();
  }


  /**
   * Instance constructor. Does nothing.
   */
  private FastCacheTest()
  {
  }
  
  /**
   * Builds a deterministic key from a sequence number: the number zero-padded to 10 digits,
   * followed by zeros up to keySize. For example, seq 7 with keySize 12 gives "000000000700".
   * Sequence numbers of 1000000000 or more, which need more than 10 digits, are rejected through
   * fatal.
   */
  private String generatorKeyFromSeq(int seq) {
      if( seq >= 1000000000 ) {
          fatal( "id too big");
          return "error";
      }
      // The %010d format fixes the width at 10 digits for any accepted seq, so the padding loop
      // below only ever lengthens the string.
      StringBuffer value = new StringBuffer(String.format("%010d",seq));
      if( this.keySize > 10 ) {
          for( int i = 0; i < this.keySize - 10; i++ ) {
              value.append("0");
          }
      }
      return value.toString();
  }
  
  /**
   * Same scheme as generatorKeyFromSeq but sized by valueSize; since the key and value for one seq
   * are built from the same digits, the put tests can recompute the expected value from the index
   * alone.
   */
  private String generatorValueFromSeq(int seq) {
      if( seq >= 1000000000 ) {
          fatal( "id too big");
          return "error";
      }
      StringBuffer value = new StringBuffer(String.format("%010d",seq));
      if( this.valueSize > 10 ) {
          for( int i = 0; i < this.valueSize - 10; i++ ) {
              value.append("0");
          }
      }
      return value.toString();
  }
  
  /*
   * Run the tests.
   */
  private void runTests()
  {
    /*
     * Flush the test tables so that we start from a clean state, then get the current statistics.
     */
    try {
    // Both tables are emptied before the baseline is taken, so every later checkEntriesCount can
    // expect exact counts starting from zero.
    handle.flush(autoclearId);
    handle.flush(standardId);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to flush entries (" + fse + ")");
    }

    try {
    // This snapshot is the reference that checkStats compares against after each test step.
    initialStats = handle.getStats();
    } catch (Exception fse) {
        fse.printStackTrace();
    fatal("runTests: Unable to retrieve current statistics (" + fse + ")");
    }

    /*
     * Run the various tests.
     */

    if( this.testType.equalsIgnoreCase("all") ||
        this.testType.equalsIgnoreCase("put") ) {
    // Each group runs on the standard table first and then on the autoclear table; a run limited
    // to this group exits right after both passes.
    System.out.println("Running Put tests on non autoclear table...");
    runPutTests(standardId);

    System.out.println("Running Put tests on autoclear table...");
    runPutTests(autoclearId);
    // System.exit here skips the backup-timer restore at the end of runTests, so single-group runs
    // leave backups at the value set in main.
    if( this.testType.equalsIgnoreCase("put") ) System.exit(0);
    }

    if( this.testType.equalsIgnoreCase("all") ||
        this.testType.equalsIgnoreCase("pattern") ) {
    System.out.println("Running GetKey tests on non autoclear table...");
    runGetKeyTests(standardId);

    System.out.println("Running GetKey tests on autoclear table...");
    runGetKeyTests(autoclearId);
    if( this.testType.equalsIgnoreCase("pattern") ) System.exit(0);
    }

    if( this.testType.equalsIgnoreCase("all") ||
        this.testType.equalsIgnoreCase("list") ) {
    System.out.println("Running List tests on non autoclear table...");
    runListTests(standardId);

    System.out.println("Running List tests on autoclear table...");
    runListTests(autoclearId);
    if( this.testType.equalsIgnoreCase("list") ) System.exit(0);
    }

    if( this.testType.equalsIgnoreCase("all") ||
        this.testType.equalsIgnoreCase("listen") ) {
    // Unlike the other groups, this one has no exit for a listen-only run, so execution continues
    // through the remaining checks and may reach the skip message of the high-load section.
    System.out.println("Running Listener tests...");
    runListenTests();
    }

    if( this.testType.equalsIgnoreCase("all") ||
        this.testType.equalsIgnoreCase("misc") ) {
    System.out.println("Running Miscellaneous tests...");
    runMiscTests();
    if( this.testType.equalsIgnoreCase("misc") ) System.exit(0);
    }

    if( this.testType.equalsIgnoreCase("all") ||
        this.testType.equalsIgnoreCase("thread") ) {
    System.out.println("Running Multithread Put tests on non autoclear table...");
    runMultithreadTests(standardId, NUM_THREADS, NUM_ENTRIES, true);

    System.out.println("Running Multithread Put tests on autoclear table...");
    runMultithreadTests(autoclearId, NUM_THREADS, NUM_ENTRIES, true);

    System.out.println("Running Multithread getKey tests on non autoclear table...");
    runMultithreadTests(standardId, NUM_THREADS, NUM_ENTRIES, false);

    System.out.println("Running Multithread getKey tests on autoclear table...");
    runMultithreadTests(autoclearId, NUM_THREADS, NUM_ENTRIES, false);
    if( this.testType.equalsIgnoreCase("thread") ) System.exit(0);
    }

      // Entered for "all" or "high"; every other mode takes the else branch and prints the skip
      // message.
      if( this.testType.equalsIgnoreCase("all") ||
          this.testType.equalsIgnoreCase("high") )
          {
            System.out.println("Running high load put tests on non autoclear table...");
            runMultithreadTests(standardId, threadNumber, threadEntries, true);
              
            System.out.println("Running high load put tests on autoclear table...");
            runMultithreadTests(autoclearId, threadNumber, threadEntries, true);
              
            System.out.println("Running high load getKey tests on non autoclear table...");
            runMultithreadTests(standardId, threadNumber, threadEntries, false);
              
            System.out.println("Running high load getKey tests on autoclear table...");
            runMultithreadTests(autoclearId, threadNumber, threadEntries, false);
              
            if (this.testType.equalsIgnoreCase("high")) System.exit(0);
            }
      else
          {
            System.out.println("High load tests skipped. ('runHighLoad' parameter not specified)");
          }

    if( this.testType.equalsIgnoreCase("all") ||
        this.testType.equalsIgnoreCase("timer") ) {
    System.out.println("Running Timer tests...");
    runTimerTests(true);

    System.out.println("Running Timer tests in compatibility mode...");
    runTimerTests(false);
    if( this.testType.equalsIgnoreCase("timer") ) System.exit(0);
    }

    /*
     * Restore the database backup timer.
     */

    try
    {
      // The backup timer is set back only if main captured a positive value.
      if( backupTimer > 0 ) handle.backupTimer(true, backupTimer);
    }
    catch(Exception e)
    {
      System.out.println("\nWarning: unable to restore database backup timer.");
      System.out.println("The database should probably be restarted...");
    }

    System.out.println("\n   !!! ALL TESTS PASSED !!!\n");

    System.exit(0);
  }


  /*
   * Runs the FastCache Put tests.
   */
  private void runPutTests(int tableId)
  {
    /*
     * Entry creation with no key rejected.
     */
    addDisplayString("   Entry creation with no key rejected... ");
    // A put with a null key must fail with FC_NOKEY; any other failure code is reported, and
    // success is itself a failure.
    try {
      handle.put(tableId, null, null, 0);
      fatal("Was able to create entry with no key");
    } catch (FastCacheException tfce) {
      // A FastCacheException with an unexpected code is fatal, while other exception types are not
      // caught here and would end the thread with a stack trace.
      if (tfce.getCode() != FCConstants.FC_NOKEY) {
          tfce.printStackTrace();
        fatal("Unexpected error (" + tfce + ")");
      }
    }
    checkEntriesCount(tableId, null, 0);
    checkStats();
    endDisplayString();

    /*
     * Duplicate entry creation
     */
    addDisplayString("   Duplicate entry creation: Creating... ");
    try {
      handle.put(tableId, "KEY".getBytes(), "VALUE".getBytes(), 0);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create initial entry (" + fse + ")");
    }
    checkEntriesCount(tableId, null, 1);

    addDisplayString("Trying again... ");
    // The same key with a different value must be refused with FC_EXISTS and must leave the count
    // at 1.
    try {
      handle.put(tableId, "KEY".getBytes(), "VAL".getBytes(), 0);
      fatal("Was able to create duplicate entry");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_EXISTS) {
          tfce.printStackTrace();
        fatal("Unexpected error (" + tfce + ")");
      }
    }
    checkEntriesCount(tableId, null, 1);

    addDisplayString("Failed, removing... ");
    try {
      handle.remove(tableId, "KEY".getBytes());
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to destroy initial entry (" + fse + ")");
    }
    checkEntriesCount(tableId, null, 0);

    checkStats();
    endDisplayString();

    /*
     * Entry is not created if delay is null (indicated by the MAX_INT value in the timer)
     */
    addDisplayString("   Null delay entry is not created... ");
    try {
      // Unlike the other puts, this one must not throw, yet the count check that follows still
      // expects zero entries.
      handle.put(tableId, "1".getBytes(), null, Integer.MAX_VALUE);
    } catch (FastCacheException fse) {
        fse.printStackTrace();
      fatal("Unable to create null delay entry (" + fse + ")");
    }
    checkEntriesCount(tableId, null, 0);

    checkStats();

    endDisplayString();

    /*
     * Creates an entry with a very large key and value, then retrieves,
     * checks and removes it.
     */
    addDisplayString("   Large entry handling: Creating... ");
    try {
      byte[] key = new byte[LARGE_KEY_SIZE];
      // The (byte) cast wraps every 256 positions, so the key cycles through all byte values; for
      // example, i = 200 gives -56. The value pattern is shifted by one so that key and value
      // bytes differ.
      for (int i=0; i<key.length; i++) key[i] = (byte)i;

      byte[] val = new byte[LARGE_VALUE_SIZE];
      for (int i=0; i<val.length; i++) val[i] = (byte)(i+1);

      handle.put(tableId, key, val, 0);
      checkEntriesCount(tableId, null, 1);

      addDisplayString("Retrieving... ");
      byte[] retrieved = handle.get(tableId, key);

      addDisplayString("Checking... ");
      checkEntriesCount(tableId, null, 1);

      // Size is checked before the byte-by-byte comparison, so a short reply fails cleanly instead
      // of throwing an index error.
      if (val.length != retrieved.length) fatal("Retrieved value does not have expected size");
      for (int i=0; i<val.length; i++)
        if (val[i] != retrieved[i]) fatal("Retrieved value does not match initial one");

      addDisplayString("Removing... ");
      checkEntriesCount(tableId, null, 1);
      handle.remove(tableId, key);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Exception while handling large entry (" + fse + ")");
    }

    checkEntriesCount(tableId, null, 0);

    checkStats();

    endDisplayString();

    /*
     * Create NUM_ENTRIES that we retrieve and delete.
     */
    addDisplayString("   " + NUM_ENTRIES + " entries test: Creating... ");

    int i=0;
    try {
      // Keys and values come from the generators, so the read loop below can rebuild the expected
      // value from each index without keeping a list.
      for (i=0; i<NUM_ENTRIES; i++) {
        String key = generatorKeyFromSeq(i); 
        String val = generatorValueFromSeq(i);
        handle.put(tableId, key.getBytes(), val.getBytes(), 0);
      }
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }

    addDisplayString("Checking... ");
    checkEntriesCount(tableId, null, NUM_ENTRIES);

    i=0;
    try {
      for (i=0; i<NUM_ENTRIES; i++) {
        String key = this.generatorKeyFromSeq(i);
        String expected = this.generatorValueFromSeq(i); 
        byte[] bytes = handle.get(tableId, key.getBytes());
        String value = new String(bytes);
        // The returned bytes are turned into a String with the platform charset; this matches
        // because the generated values are all ASCII digits.
        if (!expected.equals(value)) fatal("Entry value does not match created value");
      }
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to retrieve entry (" + fse + ")");
    }
    checkEntriesCount(tableId, null, NUM_ENTRIES);

    addDisplayString("Removing... ");
    i=0;
    try {
      for (i=0; i<NUM_ENTRIES; i++) {
        String key = generatorKeyFromSeq(i);
        handle.remove(tableId, key.getBytes());
      }
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to destroy entry (" + fse + ")");
    }
    checkEntriesCount(tableId, null, 0);

    checkStats();

    endDisplayString();
  }


  /*
  * Runs the GetKey tests.
  */
  private void runGetKeyTests(int tableId)
  {
    /*
     * Entry creation with no key rejected.
     */
    addDisplayString("   Entry creation with no key rejected... ");
    try {
      // getKey with no pattern must fail with FC_NOPATTERN. The failure message speaks of creation
      // because getKey creates the entry under a key the server returns.
      byte[] result = handle.getKey(tableId, null, 0, null, 0);
      fatal("Was able to create entry with no key");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOPATTERN) {
          tfce.printStackTrace();
        fatal("Unexpected error (" + tfce + ")");
      }
    }
    checkEntriesCount(tableId, null, 0);
    checkStats();
    endDisplayString();

    /*
     * Creates an entry with a very large key prefix and value, then
     * retrieves, checks and removes it.
     */
    addDisplayString("   Large entry handling: Creating... ");
    try {
      byte[] key = new byte[8000];
      // Fills the prefix with letters repeating a to z, so the 8000-byte prefix is plain text and
      // can be passed as a String.
      for (int i=0; i<key.length; i++) key[i] = (byte)(i % 26 + 'a');
      String keystr = new String(key);

      byte[] val = new byte[LARGE_VALUE_SIZE];
      for (int i=0; i<val.length; i++) val[i] = (byte)(i+1);

      // The returned server key, not the prefix, is what later get and remove calls must use to
      // reach the entry.
      byte[] serverKey = handle.getKey(tableId, keystr, 16000, val, 0);
      checkEntriesCount(tableId, null, 1);

      addDisplayString("Retrieving... ");
      byte[] retrieved = handle.get(tableId, serverKey);

      addDisplayString("Checking... ");
      checkEntriesCount(tableId, null, 1);

      if (val.length != retrieved.length) fatal("Retrieved value does not have expected size");
      for (int i=0; i<val.length; i++)
        if (val[i] != retrieved[i]) fatal("Retrieved value does not match initial one");

      addDisplayString("Removing... ");
      checkEntriesCount(tableId, null, 1);
      handle.remove(tableId, serverKey);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Exception while handling large entry (" + fse + ")");
    }

    checkEntriesCount(tableId, null, 0);

    checkStats();

    endDisplayString();

    /*
    * Create NUM_ENTRIES that we retrieve and delete.
    */
    addDisplayString("   " + NUM_ENTRIES + " entries test: Creating... ");

    Vector keys = new Vector();

    int i=0;
    try {
      for(i=0; i<NUM_ENTRIES; i++) {
        String val = generatorValueFromSeq(i);
        // Every entry shares the prefix "KEY ", so the returned keys are kept in order in the
        // vector and index i still identifies the value built from i.
        byte[] key = handle.getKey(tableId, "KEY ", 12, val.getBytes(), 0);
        keys.add(key);
      }
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }

    addDisplayString("Checking... ");
    checkEntriesCount(tableId, null, NUM_ENTRIES);


    i=0;
    try {
      for (i=0; i<NUM_ENTRIES; i++) {
        // Reading through the stored keys checks both that each returned key is distinct and that
        // it reaches the value stored for the same index.
        byte[] key = (byte[])keys.elementAt(i);
        String s = new String(handle.get(tableId, key));
        String expected = generatorValueFromSeq(i);
        if (!s.equals(expected)) fatal("Entry value does not match created value");
      }
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to retrieve entry (" + fse + ")");
    }
    checkEntriesCount(tableId, null, NUM_ENTRIES);


    addDisplayString("Removing... ");
    i=0;
    try {
      for (i=0; i<NUM_ENTRIES; i++) {
        byte[] key = (byte[])keys.elementAt(i);
        handle.remove(tableId, key);
      }
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to destroy entry (" + fse + ")");
    }
    checkEntriesCount(tableId, null, 0);

    checkStats();

    endDisplayString();
  }


  /*
   * Runs the autoclear database tests.
   */
  private void runAutoclearTests(int tableId)
  {
    /*
     * Test the autoclear feature.
     */
    addDisplayString("   Creating " + NUM_ENTRIES + " entries... ");
    int i;
    try {
      // Keys and values here are plain text built from the index, not the generator scheme.
      for(i=0; i<NUM_ENTRIES; i++) {
    String key = "PUT ENTRY " + i;
    String val = "PUT ENTRY VALUE " + i;

    handle.put(tableId, key.getBytes(), val.getBytes(), 0);
      }
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }
    checkEntriesCount(tableId, null, NUM_ENTRIES);


    addDisplayString("Disconnecting... ");
    // Disconnects the shared handle; the count calls below then go through that same handle
    // object.
    handle.disconnect();

    if (tableId == autoclearId) {
      addDisplayString("Checking removal... ");
      int count=0;
      // Polls once per second for up to 10 seconds and stops as soon as the autoclear table
      // reports no entries.
      for(i=0; i<10; i++) {
    try {
      sleep(1000);
      addDisplayString(".");
      count = handle.countPatternKeys(tableId, null);
      if (count == 0) break;
    } catch (Exception fse) {
        fse.printStackTrace();
        fatal("Unable to count entries (" + fse + ")");
    }
      }
      // count keeps the last value polled, so it is still nonzero only if all 10 polls found
      // entries.
      if (count != 0) fatal("All entries were not removed after 10 seconds");
    }
    else {
      addDisplayString("No removal? ");
      int count;
      try {
    // The standard table waits a fixed 4 seconds and must still hold all NUM_ENTRIES afterwards,
    // which shows that disconnecting did not clear it.
    for(i=0, count=0; i<4; i++) {
      sleep(1000);
      addDisplayString(".");
    }
    count = handle.countPatternKeys(tableId, null);
    if (count != NUM_ENTRIES) fatal("Entries were removed on disconnect on non autoclear table");
      } catch (Exception fse) {
        fse.printStackTrace();
       fatal("Unable to count entries (" + fse + ")");
      }

      addDisplayString("OK, Flushing... ");
      try {
    handle.flush(tableId);
      } catch (Exception fse) {
    fse.printStackTrace();
        fatal("Unable to flush entries (" + fse + ")");
      }
    }
    checkStats();
    checkEntriesCount(tableId, null, 0);
    endDisplayString();
  }


  /*
   * Runs the FastCache miscellaneous tests.
   */
  private void runMiscTests()
  {
    /*
     * Create a test entry.
     */
    addDisplayString("   Creating test entry... ");
    try {
      // Entry "A" with a null value is the fixture for the check and lock tests, and it is removed
      // during cleanup at the end.
      handle.put(standardId, "A".getBytes(), null, 0);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create test entry (" + fse + ")");
    }

    checkEntriesCount(standardId, null, 1);
    endDisplayString();

    /*
     * Check command
     */
    addDisplayString("   Check command test: No key... ");
    try {
      handle.check(standardId, null);
      fatal("Was able to issue a Check command without key");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOKEY) {
          tfce.printStackTrace();
        fatal("Got unexpected error code (" + tfce + ")");
      }
    }

    addDisplayString("Unknown entry... ");
    try {
      // check returns a boolean for presence and must be false for the never-created key "B".
      if (handle.check(standardId, "B".getBytes())) fatal("Unknown entry was reported as existing");
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to check for entry presence (" + fse + ")");
    }
    addDisplayString("Known entry... ");
    try {
      if (!handle.check(standardId, "A".getBytes())) fatal("Known entry was reported as not present");
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to check for entry presence (" + fse + ")");
    }
    endDisplayString();

    /*
     * Lock command
     */
    addDisplayString("   Lock command test: No key... ");
    try {
      handle.lock(standardId, null, true);
      fatal("Was able to issue a Lock command without key");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOKEY) {
          tfce.printStackTrace();
        fatal("Got unexpected error code (" + tfce + ")");
      }
    }

    addDisplayString("Unknown... ");
    try {
      handle.lock(standardId, "B".getBytes(), true);
      fatal("Was able to lock a non existing entry");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOTFOUND) {
          tfce.printStackTrace();
        fatal("Got unexpected error code (" + tfce + ")");
      }
    }

    addDisplayString("Lock... ");
    try {
      // Lock is toggled by the boolean argument: true locks and false unlocks. Locking twice must
      // fail with FC_LOCKAGAIN, and unlocking twice must fail with FC_NOLOCK.
      handle.lock(standardId, "A".getBytes(), true);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to lock entry (" + fse + ")");
    }
    addDisplayString("Again... ");
    try {
      handle.lock(standardId, "A".getBytes(), true);
      fatal("Was able to lock an already locked entry");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_LOCKAGAIN) {
          tfce.printStackTrace();
        fatal("Got unexpected error code (" + tfce + ")");
      }
    }

    addDisplayString("Unlock... ");
    try {
      handle.lock(standardId, "A".getBytes(), false);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to unlock entry (" + fse + ")");
    }
    addDisplayString("Again... ");
    try {
      handle.lock(standardId, "A".getBytes(), false);
      fatal("Was able to unlock an unlocked entry");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOLOCK) {
          tfce.printStackTrace();
        fatal("Got unexpected error code (" + tfce + ")");
      }
    }
    endDisplayString();

    /*
     * Update command
     */
    addDisplayString("   Update command test: No key... ");
    try {
      handle.update(standardId, null, null, 0, false);
      fatal("Was able to issue an Update command without key");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOKEY) {
          tfce.printStackTrace();
        fatal("Got unexpected error code (" + tfce + ")");
      }
    }

    addDisplayString("Unknown... ");
    try {
      // Without the force flag, updating a missing key must fail with FC_NOTFOUND.
      handle.update(standardId, "B".getBytes(), null, 0, false);
      fatal("Was able to update a non existing entry");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOTFOUND) {
          tfce.printStackTrace();
        fatal("Got unexpected error code (" + tfce + ")");
      }
    }

    addDisplayString("Force... ");
    try {
      // With the force flag set, the update on the missing key "B" must succeed; the following
      // plain update and get then rely on "B" existing, and cleanup removes it.
      handle.update(standardId, "B".getBytes(), null, 0, true);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to force entry update (" + fse + ")");
    }

    addDisplayString("Known... ");
    try {
      handle.update(standardId, "B".getBytes(), "value".getBytes(), 0, false);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to update entry (" + fse + ")");
    }

    addDisplayString("Check... ");
    try {
      // Reads "B" back to confirm that the non-forced update replaced the value.
      String str = new String(handle.get(standardId, "B".getBytes()));
      if (!str.equals("value")) fatal("Unexpected updated entry value");
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to get entry (" + fse + ")");
    }
    endDisplayString();

    /*
     * Ping command
     */
    addDisplayString("   Ping command test... ");
    try {
      handle.ping();
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to ping database (" + fse + ")");
    }
    endDisplayString();

    /*
     * Remove entries and check stats.
     */
    addDisplayString("   Cleaning up... ");
    try {
      // Both fixture entries are removed so that the table returns to zero before the stats
      // comparison.
      handle.remove(standardId, "A".getBytes());
      handle.remove(standardId, "B".getBytes());
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to remove entries (" + fse + ")");
    }

    checkEntriesCount(standardId, null, 0);
    checkStats();
    endDisplayString();
  }


  /*
   * Runs the list tests.
   */
  private void runListTests(int tableId)
  {
    /*
     * listEntries rejected if listSetup not called.
     */
    addDisplayString("   listEntries rejected with no listSetup... ");
    try {
      // Without a prior listSetup, listEntries must fail with -11.
      handle.listEntries(10);
      fatal("Was able to list entries without listSetup");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOLIST) {
          tfce.printStackTrace();
        fatal("Unexpected error (" + tfce + ")");
      }
    }
    // The count and stats checks confirm that the refused list call changed nothing.
    checkEntriesCount(tableId, null, 0);
    checkStats();
    endDisplayString();

    /*
     * List empty table
     */
    addDisplayString("   Listing empty table... ");
    // An empty table must report 0 from listSetup; listEntries then skips the batch loop and only
    // checks the closing call.
    listEntries(tableId, null, 0, 0, false);
    checkEntriesCount(tableId, null, 0);
    checkStats();
    endDisplayString();

    /*
     * Create 3 entry groups with different prefixes
     */
    addDisplayString("   Creating test entries... ");
    // Keys are A0–A9, AA0–AA4 and B0–B19. Prefix "A" therefore matches 15 keys because the AA
    // group shares the letter, "AA" matches 5, "B" matches 20 and no prefix matches all 35.
    createEntries(tableId, "A", 10);
    createEntries(tableId, "AA", 5);
    createEntries(tableId, "B", 20);
    checkEntriesCount(tableId, null, 35);
    endDisplayString();

    /*
     * All values and keys
     */
    addDisplayString("   List no pattern, no values: All... ");
    listEntries(tableId, null, 35, 0, false);
    addDisplayString("By 10... ");
    listEntries(tableId, null, 35, 10, false);
    addDisplayString("By 5... ");
    listEntries(tableId, null, 35, 2, false);
    addDisplayString("By 2... ");
    listEntries(tableId, null, 35, 2, false);
    addDisplayString("By 1... ");
    listEntries(tableId, null, 35, 1, false);
    endDisplayString();

    addDisplayString("   List no pattern, with values: All... ");
    listEntries(tableId, null, 35, 0, true);
    addDisplayString("By 10... ");
    listEntries(tableId, null, 35, 10, true);
    addDisplayString("By 5... ");
    listEntries(tableId, null, 35, 2, true);
    addDisplayString("By 2... ");
    listEntries(tableId, null, 35, 2, true);
    addDisplayString("By 1... ");
    listEntries(tableId, null, 35, 1, true);
    endDisplayString();

    /*
     * Group 1
     */
    addDisplayString("   List pattern 1, no values: All... ");
    // Each group is listed in one call (0 per call), in batches of 10, 2 and 1, both without and
    // with values.
    listEntries(tableId, "A", 15, 0, false);
    addDisplayString("By 10... ");
    listEntries(tableId, "A", 15, 10, false);
    addDisplayString("By 5... ");
    listEntries(tableId, "A", 15, 2, false);
    addDisplayString("By 2... ");
    listEntries(tableId, "A", 15, 2, false);
    addDisplayString("By 1... ");
    listEntries(tableId, "A", 15, 1, false);
    endDisplayString();

    addDisplayString("   List pattern 1, with values: All... ");
    listEntries(tableId, "A", 15, 0, true);
    addDisplayString("By 10... ");
    listEntries(tableId, "A", 15, 10, true);
    addDisplayString("By 5... ");
    listEntries(tableId, "A", 15, 2, true);
    addDisplayString("By 2... ");
    listEntries(tableId, "A", 15, 2, true);
    addDisplayString("By 1... ");
    listEntries(tableId, "A", 15, 1, true);
    endDisplayString();

    /*
     * Group 2
     */
    addDisplayString("   List pattern 2, no values: All... ");
    listEntries(tableId, "B", 20, 0, false);
    addDisplayString("By 10... ");
    listEntries(tableId, "B", 20, 10, false);
    addDisplayString("By 5... ");
    listEntries(tableId, "B", 20, 2, false);
    addDisplayString("By 2... ");
    listEntries(tableId, "B", 20, 2, false);
    addDisplayString("By 1... ");
    listEntries(tableId, "B", 20, 1, false);
    endDisplayString();

    addDisplayString("   List pattern 2, with values: All... ");
    listEntries(tableId, "B", 20, 0, true);
    addDisplayString("By 10... ");
    listEntries(tableId, "B", 20, 10, true);
    addDisplayString("By 5... ");
    listEntries(tableId, "B", 20, 2, true);
    addDisplayString("By 2... ");
    listEntries(tableId, "B", 20, 2, true);
    addDisplayString("By 1... ");
    listEntries(tableId, "B", 20, 1, true);
    endDisplayString();

    /*
     * Group 3
     */
    addDisplayString("   List pattern 3, no values: All... ");
    listEntries(tableId, "AA", 5, 0, false);
    addDisplayString("By 10... ");
    listEntries(tableId, "AA", 5, 10, false);
    addDisplayString("By 5... ");
    listEntries(tableId, "AA", 5, 2, false);
    addDisplayString("By 2... ");
    listEntries(tableId, "AA", 5, 2, false);
    addDisplayString("By 1... ");
    listEntries(tableId, "AA", 5, 1, false);
    endDisplayString();

    addDisplayString("   List pattern 3, with values: All... ");
    listEntries(tableId, "AA", 5, 0, true);
    addDisplayString("By 10... ");
    listEntries(tableId, "AA", 5, 10, true);
    addDisplayString("By 5... ");
    listEntries(tableId, "AA", 5, 2, true);
    addDisplayString("By 2... ");
    listEntries(tableId, "AA", 5, 2, true);
    addDisplayString("By 1... ");
    listEntries(tableId, "AA", 5, 1, true);
    endDisplayString();

    /*
     * Unknown pattern
     */
    addDisplayString("   List unknown pattern... ");
    // "BB" matches no key, so listSetup must report 0 entries.
    listEntries(tableId, "BB", 0, 0, true);
    endDisplayString();

    /*
     * ListDone
     */
    addDisplayString("   ListDone test: Listing...");
    try {
      // listSetup returns the number of matching entries, so anything other than 35 means the
      // setup is wrong.
      if (handle.listSetup(tableId, null, true) != 35) fatal("Unable to setup list");
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to setup list (" + fse + ")");
    }

    addDisplayString("Flushing...");
    try {
      // Flushes the table while a list is still open; the list is then closed with listDone and
      // must not throw, and the table must stay empty.
      handle.flush(tableId);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to flush entries (" + fse + ")");
    }
    checkEntriesCount(tableId, null, 0);

    addDisplayString("Cancelling list...");
    try {
      handle.listDone();
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to cancel list (" + fse + ")");
    }
    checkEntriesCount(tableId, null, 0);

    checkStats();
    endDisplayString();
  }


  /*
   * Runs the FastCache listener tests.
   * These tests are performed on the standard table and not on the
   * autoclear table.
   */
  private void runListenTests()
  {
    /*
     * Create an initial entries list.
     */
    addDisplayString("   Creating initial entry list... ");
    // Six entries: A0–A2, B0–B1 and C0, each with a value of its key followed by "value", as
    // getEvent expects.
    createEntries(standardId, "A", 3);
    createEntries(standardId, "B", 2);
    createEntries(standardId, "C", 1);
    checkEntriesCount(standardId, null, 6);
    endDisplayString();

    /*
     * Get the number of active clients.
     */
    int clients = 0;
    try {
      // The client count is read here but not used later in this method.
      clients = handle.getStats().getClients();
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to retrieve number of clients (" + fse + ")");
    }

    /*
     * Setup the listeners that we will use for this test.
     */
    addDisplayString("   Setting up listeners... ");
    FastCache firstListenHandle  = null;
    FastCache secondListenHandle = null;

    try {
      // Two separate handles are opened so that each listener has its own event stream, apart from
      // the shared handle that makes the changes.
      firstListenHandle  = new FastCache("FastCacheTest");
      secondListenHandle = new FastCache("FastCacheTest");
    } catch (Exception fse) { 
        fse.printStackTrace();
      fatal("Unable to instantiate listener handles (" + fse + ")");
    }

    try {
      final int TIMER_DELAY = 100;
      final int LOST_EVENT_THRESHOLD = 119;
      final int QUEUE_SIZE = 23;
      final int MAX_THREADS = 151;
      final int FLOW_CONTROL_THRESHOLD = 247;

      // The first listener follows keys starting with "B" and the second follows keys starting
      // with "A". The two calls pass different constants as the second argument.
      firstListenHandle.setListenCriteria(standardId, QUEUE_SIZE, "B".getBytes());
      firstListenHandle.activateListener();

      secondListenHandle.setListenCriteria(standardId, LOST_EVENT_THRESHOLD, "A".getBytes());
      secondListenHandle.activateListener();
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to set listener criterias (" + fse + ")");
    }

    endDisplayString();

    /*
     * Get the initial listen lists.
     */
    addDisplayString("   Getting initial lists... ");
    // The second listener must first deliver one list event per existing "A" entry (three) with
    // values, then a list-done event with the FC_NOTABLE_ID table, no key and no value.
    getEvent(standardId, secondListenHandle, FCConstants.FC_LIST_EVT, "A", true);
    addDisplayString(".");
    getEvent(standardId, secondListenHandle, FCConstants.FC_LIST_EVT, "A", true);
    addDisplayString(".");
    getEvent(standardId, secondListenHandle, FCConstants.FC_LIST_EVT, "A", true);
    addDisplayString(".");
    getEvent(FCConstants.FC_NOTABLE_ID, secondListenHandle, FCConstants.FC_LISTDONE_EVT, null, false);

    endDisplayString();

    /*
     * Creation, update, timer and destruction events.
     */
    addDisplayString("   Basic notifications: Creation... ");
    try {
      // B12 gets the Integer.MAX_VALUE delay, yet a create event for it is still expected on the
      // first listener right after B11.
      handle.put(standardId, "A11".getBytes(), "A11value".getBytes(), 0);
      handle.put(standardId, "B11".getBytes(), "B11value".getBytes(), 0);
      handle.put(standardId, "B12".getBytes(), "B12value".getBytes(), Integer.MAX_VALUE);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entries (" + fse + ")");
    }

    // Events are read from each listener in the order the puts were made on its prefix: B11 and
    // then B12 on the first, A11 on the second.
    getEvent(standardId, firstListenHandle, FCConstants.FC_CREATE_EVT, "B11", true);
    getEvent(standardId, firstListenHandle, FCConstants.FC_CREATE_EVT, "B12", true);
    getEvent(standardId, secondListenHandle, FCConstants.FC_CREATE_EVT, "A11", true);

    addDisplayString("Update... ");
    try {
      handle.update(standardId, "A11".getBytes(), "A11value".getBytes(), 0, false);
      handle.update(standardId, "B11".getBytes(), "B11value".getBytes(), 0, false);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to update entries (" + fse + ")");
    }

    getEvent(standardId, firstListenHandle, FCConstants.FC_UPDATE_EVT, "B11", true);
    getEvent(standardId, secondListenHandle, FCConstants.FC_UPDATE_EVT, "A11", true);

    addDisplayString("Timer... ");
    try {
      // Sets new timers on A11 and B11; a timer event for each, carrying its value, is expected on
      // the matching listener.
      handle.setTimer(standardId, "A11".getBytes(), -2147483645);
      handle.setTimer(standardId, "B11".getBytes(), -2147483644);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to set entry timers (" + fse + ")");
    }

    getEvent(standardId, secondListenHandle, FCConstants.FC_TIMER_EVT, "A11", true);
    addDisplayString(".");
    getEvent(standardId, firstListenHandle, FCConstants.FC_TIMER_EVT, "B11", true);
    addDisplayString(". ");

    addDisplayString("Remove... ");
    try {
      // Removal events are read from the first listener before the second, but each listener's
      // stream is independent of the other.
      handle.remove(standardId, "A11".getBytes());
      handle.remove(standardId, "B11".getBytes());
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to remove entries (" + fse + ")");
    }

    getEvent(standardId, firstListenHandle, FCConstants.FC_REMOVE_EVT, "B11", true);
    getEvent(standardId, secondListenHandle, FCConstants.FC_REMOVE_EVT, "A11", true);
    endDisplayString();

    /*
     * Release the initial entries.
     */
    addDisplayString("   Initial entries release: Releasing... ");
    try {
      // Removes all six initial entries, including C0, which neither listener follows, so no event
      // is read for it.
      handle.remove(standardId, "A0".getBytes());
      handle.remove(standardId, "A1".getBytes());
      handle.remove(standardId, "A2".getBytes());
      handle.remove(standardId, "B0".getBytes());
      handle.remove(standardId, "B1".getBytes());
      handle.remove(standardId, "C0".getBytes());
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to remove entries (" + fse + ")");
    }

    addDisplayString("Getting notifications... ");

    // we use the strict event ordering here
    getEvent(standardId, firstListenHandle, FCConstants.FC_REMOVE_EVT, "B0", true);
    getEvent(standardId, firstListenHandle, FCConstants.FC_REMOVE_EVT, "B1", true);
    getEvent(standardId, secondListenHandle, FCConstants.FC_REMOVE_EVT, "A0", true);
    getEvent(standardId, secondListenHandle, FCConstants.FC_REMOVE_EVT, "A1", true);
    getEvent(standardId, secondListenHandle, FCConstants.FC_REMOVE_EVT, "A2", true);

    // Check that all entries have been released
    checkEntriesCount(standardId, null, 0);

    endDisplayString();

    /*
     * Release of initial listen lists.
     */
    addDisplayString("   Releasing listeners... ");
    // Both listener handles are closed before checkStats, so the client count can match the
    // baseline again.
    firstListenHandle.disconnect();
    secondListenHandle.disconnect();

    checkStats();
    endDisplayString();
  }


  /*
   * Gets the next expected event, retrieves it and checks it.
   */
  private void getEvent(int tableId, FastCache uniqueHandle, int expectedEvent, String keyPrefix, boolean hasVal)
  {
    // A failing getEvent goes to fatal, which exits, so entry is never dereferenced while still
    // null.
    FastCache.Entry entry = null;
    try {
      entry = uniqueHandle.getEvent();
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("getEvent failure (" + fse + ")");
    }

    // Table, event type, presence of a value, key prefix and the key+"value" value pattern are
    // checked in that order, and the first mismatch stops the run.
    if (tableId != entry.getTableId())
      fatal("Received event on table " + entry.getTableId() + " while expecting table " + tableId);

    if (expectedEvent != entry.getEvent())
      fatal("Received event " + entry.getEvent() + " while expecting event " + expectedEvent);

    if (hasVal && entry.getValue() == null)
      fatal("Did not get associated value while expecting it");
    if (!hasVal && entry.getValue() != null)
      fatal("Did get associated value while not expecting it");

    String key = null;

    // Only list-done events may arrive without a key; callers pass a null prefix for them, which
    // keeps the prefix check from using the null key.
    if (expectedEvent != FCConstants.FC_LISTDONE_EVT)
    {
      if (entry.getKey() == null) fatal("Event has no associated key");
      key = new String(entry.getKey());
    }
    String val = (entry.getValue() != null) ? new String(entry.getValue()) : null;

    if ((keyPrefix != null) && !key.startsWith(keyPrefix))
      fatal("Retrieved event key (" + key + ") does not match expected pattern (" + keyPrefix + ")");

    // Works only because every entry in the listener tests is created with a value equal to its
    // key followed by "value".
    if (val != null && !val.equals(key + "value"))
      fatal("Retrieved event value (" + val + ") does not match expected pattern (" + key + ")");
  }


  /*
   * Lists entries from the server.
   * The number of expected entries is used to verify various condition.
   */
  private void listEntries(int tableId, String keyPrefix, int numEntries, int numEntriesPerCall, boolean loadData)
  {
    int remainingEntries = 0;
    try {
      // listSetup returns how many entries match the prefix; a null prefix selects the whole
      // table.
      remainingEntries = handle.listSetup(tableId, (keyPrefix == null) ? null : keyPrefix.getBytes(), loadData);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to setup list (" + fse + ")");
    }

    // The count returned by setup must equal the caller's expected count before any entries are
    // fetched.
    if (remainingEntries != numEntries) fatal("Retrieved " + remainingEntries + " entries, expected " + numEntries);


    // Each call must return a batch sized by numEntriesPerCall. With 35 entries and 10 per call
    // the batches are 10, 10, 10 and 5, and the loop ends when the remaining count reaches zero.
    while (remainingEntries != 0)
    {
      Vector entries = null;
      try {
    entries = handle.listEntries(numEntriesPerCall);
      } catch (Exception fse) {
        fse.printStackTrace();
    fatal("Unable to list entries (" + fse + ")");
      }
      if ((entries == null) || (entries.size() == 0)) fatal("listEntries returned 0 entries");
      // Batch-size rules: zero per call means the whole rest at once, a request larger than what
      // remains means exactly what remains, and otherwise exactly the requested number.
      if (numEntriesPerCall != 0 && entries.size() > numEntriesPerCall) fatal("listEntries returned " + entries.size() + " entries, only " + numEntriesPerCall + " requested");

      if (numEntriesPerCall == 0) { if (entries.size() != remainingEntries) fatal("listEntries did not return all entries at once as requested"); }
      else if (numEntriesPerCall > remainingEntries) {
        if (entries.size() != remainingEntries) fatal("listEntries did not return all entries left in last call");
      }
      else { if (entries.size() != numEntriesPerCall) fatal("listEntries did not return expected number of entries"); }

      // Every entry in a batch must report the same left-over count. In the 35-by-10 example these
      // are 25, 15, 5 and 0 for the four batches.
      int entriesLeftAfterThisCall = remainingEntries - entries.size();

      for (int i=0; i<entries.size(); i++) {
        FastCache.Entry entry = (FastCache.Entry)entries.elementAt(i);

        if (loadData && entry.getValue() == null)
          fatal("Requested values and did not get them");

        if (!loadData && entry.getValue() != null)
          fatal("Did not request values and did get them");

        String key = new String(entry.getKey());
        if (keyPrefix != null && !key.startsWith(keyPrefix))
          fatal("Retrieve key (" + key + ") does not start with requested pattern (" + keyPrefix + ")");

        String val = loadData ? new String(entry.getValue()) : null;
        if (val != null && !val.equals(key + "value"))
          fatal("Retrieve key (" + key + ") has unexpected value (" + val + " instead of " + (key + "value") + ")");

        // Checked per entry, so one wrong entriesLeft anywhere in the batch fails the run.
        if (entry.getEntriesLeft() != entriesLeftAfterThisCall)
        {
          fatal("Reported entries left (" + entry.getEntriesLeft() + " does not match expected value (" + entriesLeftAfterThisCall + ")");
        }
      }

      // Decreasing by the actual batch size keeps the loop condition in step with what the server
      // delivered.
      remainingEntries -= entries.size();
    }


    try {
      // With nothing matched no list is open, so the call must fail with -11; a drained list must
      // give no more entries.
      Vector entries = handle.listEntries(numEntriesPerCall);
      if (numEntries == 0 || entries.size() != 0) fatal("Was able to list entries after retrieving entire list");
    } catch (FastCacheException tfce) {
      if (tfce.getCode() != FCConstants.FC_NOLIST) {
          tfce.printStackTrace();
        fatal("Unexpected error (" + tfce + ")");
      }
    }
  }


  /*
   * Create the specified number of entries.
   * Each entry is created with a key and value composed from the specified prefix,
   * first key and value being of the form <prefix>0, second <prefix>1 and so on.
   */
  private void createEntries(int tableId, String prefix, int count)
  {
    // For count 3 and prefix "A", this creates A0/A0value, A1/A1value and A2/A2value; a failed put
    // ends the run.
    for (int i=0; i<count; i++) {
      try {
        handle.put(tableId, (prefix + i).getBytes(), (prefix + i + "value").getBytes(), 0);
      } catch (Exception fse) {
          fse.printStackTrace();
        fatal("Unable to create entry (" + fse + ")");
      }
    }
  }


  /*
   * Runs the multithread stress tests.
   */
  private void runMultithreadTests(int tableId, int numThreads, int numEntries, boolean usePut)
  {
    /*
     * Starts all the threads using the same handle.
     */
    addDisplayString("   1 handle, " + numThreads + " threads, " + numEntries + " entries/thread: ");

    // Both counters are reset before threads start, because TestThread.run compares loopsToRun
    // with its starting value to learn when others have begun.
    this.activeThreads = 0;
    // Each thread does five passes of numEntries operations (create, read, update, read, remove),
    // each decrementing this counter. For example, 10 threads × 5 entries give 250.
    loopsToRun = numThreads * numEntries * 5;
    long n = loopsToRun;
    // Scaling by 1000 lets the division by elapsed milliseconds give operations per second; 250
    // operations in 2000 ms print 125. The same n is reused for the second round below.
    n *= 1000; // to be tps.
    for (int i=0; i<numThreads; i++)
      new TestThread(i+1, tableId, true, usePut, numThreads, numEntries).start();

    while (this.activeThreads == 0) sleep(50);

    // Timing starts only once at least one thread has registered, which leaves thread creation
    // outside the measurement.
    long startTime = new Date().getTime();

    addDisplayString("Running... ");

    // Refreshes the on-screen countdown of remaining operations every 100 ms until every thread
    // has decremented activeThreads on exit.
    while (this.activeThreads != 0) {
      putLoopCount();
      sleep(100);
    }

    // A final refresh erases the last number shown and, once loopsToRun is 0, prints nothing in
    // its place.
    putLoopCount();

    long delta = new Date().getTime() - startTime;
    addDisplayString("" + (n / delta) + "tps");

    checkStats();
    checkEntriesCount(tableId, null, 0);

    endDisplayString();

    /*
     * Starts all the threads, each using its own handle.
     */
    addDisplayString("   " + numThreads + " handles, " + numThreads + " threads, " + numEntries + " entries/thread: ");

    this.activeThreads = 0;
    loopsToRun = numThreads * numEntries * 5;
    // In the second round each thread opens its own handle in its constructor on the main thread
    // and disconnects it when done.
    for (int i=0; i<numThreads; i++)
      new TestThread(i+1, tableId, false, usePut, numThreads, numEntries).start();

    while (this.activeThreads == 0) sleep(100);

    startTime = new Date().getTime();

    addDisplayString("Running... ");

    while (this.activeThreads != 0) {
      putLoopCount();
      sleep(100);
    }

    putLoopCount();

    delta = new Date().getTime() - startTime;
    addDisplayString("" + (n / delta) + "tps");

    checkStats();
    checkEntriesCount(tableId, null, 0);

    endDisplayString();
  }


  /*
   * Runs the timer tests.
   */
  private void runTimerTests(boolean useTimerObject)
  {
    /*
     * Get the number of active clients.
     */
    int clients = 0;
    try {
      // Baseline client count, used at the end to wait until the listener thread's connection has
      // gone.
      clients = handle.getStats().getClients();
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to retrieve number of clients (" + fse + ")");
    }


    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");


    /*
     * Tests timers on non listened entries.
     */
    addDisplayString("   Timer without listener... ");
    try {
      // Each case is given either as a FastCacheTimer object or as a raw int, depending on
      // useTimerObject. In the object form, the fourth argument is true in the cases that expect
      // removal and false in those that expect only timer events.
      if (useTimerObject)
        handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(2, false, 1, false, true));
      else
        handle.put(standardId, "A".getBytes(), null, -2147483644);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }
    checkEntriesCount(standardId, null, 1);

    int timer = 0;
    // The entry must still exist after 9 seconds without a listener.
    while (timer++ < 9) {
      addDisplayString(".");
      sleep(1000);
    }
    checkEntriesCount(standardId, null, 1);


    checkEntriesCount(standardId, null, 1);



    /* 
     * Start a thread that will listen to all events and verify expiry
     * events occurrence.
     */
    ListenThread listeningThread = new ListenThread();
    // The listener thread sets receivedEvent from -1 to 0 when run starts; main waits for that
    // before expecting any event.
    listeningThread.start();

    while (receivedEvent < 0) sleep(100);

    // Okay, now we start the actual part of the test. This part of the
    // test does not perform retries if an expected event was not received.

    addDisplayString(" Getting event... ");
    // Waits for a timer event within the window for a 2-second interval; the entry must remain
    // afterwards.
    getTimerEvent(FCConstants.FC_TIMER_EVT, 2);
    checkEntriesCount(standardId, null, 1);

    addDisplayString(" Destroying... ");
    try {
      handle.remove(standardId, "A".getBytes());
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to destroy entry (" + fse + ")");
    }
    // Removing the entry must itself produce a remove event on the listener.
    getTimerEvent(FCConstants.FC_REMOVE_EVT, 2);

    checkEntriesCount(standardId, null, 0);
    endDisplayString();


    /*
     * Entry removal on timer expiration.
     */
    addDisplayString("   Entry removal in 4 seconds... ");
    try {
      if (useTimerObject)
        handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(4, false, 1, true, true));
      else
        handle.put(standardId, "A".getBytes(), null, 4);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }

    // Now checking the creation timer value
    try {
      // Reads back the duration. In the raw form, getTimer returns a long whose low 32 bits are
      // taken as the duration.
      if (useTimerObject)
      {
        FastCacheTimer tt = handle.getTimerObject(standardId, "A".getBytes());
        timer = tt.getDuration();
        
      }
      else
      {
        long t = handle.getTimer(standardId, "A".getBytes());
        timer = (int)t;
      }
      
      // Masking with 0xFFFFFFFFL compares the 32-bit duration as an unsigned value, so a negative
      // int cannot pass as 4.
      if ((timer & 0xFFFFFFFFL) != 4)
        fatal("Timer duration (" + (timer & 0xFFFFFFFFL) + ") does not match requested one (4)");
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to retrieve entry timer duration (" + fse + ")");
    }

    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_REMOVE_EVT, 4);

    checkEntriesCount(standardId, null, 0);
    endDisplayString();


    /*
     * Duration setup
     */
    addDisplayString("   Entry removal in 8 seconds... ");
    try {
      if (useTimerObject)
        handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(8, false, 1, true, true));
      else
        handle.put(standardId, "A".getBytes(), null, 8);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }
    checkEntriesCount(standardId, null, 1);

    // After 4 of the 8 seconds, the time left is read: from getTimeLeft in the object form, or
    // from the high 32 bits (t >> 32) in the raw form.
    timer = 0;
    while (timer++ < 4) {
      addDisplayString(".");
      sleep(1000);
    }

    addDisplayString(" Checking duration... ");
    try {
      if (useTimerObject)
      {
        FastCacheTimer tt = handle.getTimerObject(standardId, "A".getBytes());
        int duration  = tt.getDuration();
        timer = tt.getTimeLeft();
        if (duration != 8) fatal("Retrieved duration = " + duration + ", expected 8");
          }
          else
          {
              long t = handle.getTimer(standardId, "A".getBytes());
              int duration  = (int)t;
              timer = (int)(t >> 32);
              if (duration != 8) fatal("Retrieved duration = " + duration + ", expected 8");
          }

      
      
      // One second of slack either way is allowed, so 3, 4 or 5 seconds left all pass.
      if (timer == 3 || timer == 4 || timer == 5)
        addDisplayString("Ok ");
      else
        fatal("Duration left after 4 seconds is " + timer + ", expected 4");
    } catch (Exception fse) {
        fse.printStackTrace();
        fatal("Unable to retrieve timer duration (" + fse + ")");
    } 

    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_REMOVE_EVT, 4);

    checkEntriesCount(standardId, null, 0);
    endDisplayString();



    /*
     * Timer Update
     */
    addDisplayString("   Entry removal in 4 seconds... ");
    try {
      if (useTimerObject)
        handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(4, false, 1, true, true));
      else
        handle.put(standardId, "A".getBytes(), null, 4);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }
    checkEntriesCount(standardId, null, 1);

    // Two seconds into a 4-second timer, an update with an 8-second timer must push removal to the
    // 8-second window measured from the update.
    timer = 0;
    while (timer++ < 2) {
      addDisplayString(".");
      sleep(1000);
    }

    addDisplayString(" Updating entry, 8 seconds... ");
    try {
      if (useTimerObject)
        handle.update(standardId, "A".getBytes(), null, new FastCacheTimer(8, false, 1, true, true), false);
      else
        handle.update(standardId, "A".getBytes(), null, 8, false);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to update entry (" + fse + ")");
    }

    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_REMOVE_EVT, 8);

    checkEntriesCount(standardId, null, 0);
    endDisplayString();


    if (useTimerObject)
    {
        /*
         * Timer Update
         */
        addDisplayString("   Entry removal in 4 seconds... ");
        try {
            handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(4, false, 1, true, true));
        } catch (Exception fse) {
            fse.printStackTrace();
            fatal("Unable to create entry (" + fse + ")");
        }
        checkEntriesCount(standardId, null, 1);
        
        timer = 0;
        while (timer++ < 2) {
            addDisplayString(".");
            sleep(1000);
        }
        
        addDisplayString(" Updating entry, same timer... ");
        try {
            // The no-argument FastCacheTimer here is expected to leave the current 4-second timer
            // in place, so removal is awaited within the 4-second window.
            handle.update(standardId, "A".getBytes(), null, new FastCacheTimer(), false);
        } catch (Exception fse) {
            fse.printStackTrace();
            fatal("Unable to update entry (" + fse + ")");
        }
        
        checkEntriesCount(standardId, null, 1);
        
        getTimerEvent(FCConstants.FC_REMOVE_EVT, 4);
        
        checkEntriesCount(standardId, null, 0);
        endDisplayString();
        
        /*
         * Timer Update
         */
        addDisplayString("   Entry removal in 8 seconds... ");
        try {
            // Its fifth argument is false, unlike every other timer object built here; the update
            // after 4 seconds with a no-argument timer is then expected to lead to removal within
            // a further 4-second window.
            handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(8, false, 1, true, false));
        } catch (Exception fse) {
            fse.printStackTrace();
            fatal("Unable to create entry (" + fse + ")");
        }
        checkEntriesCount(standardId, null, 1);
        
        timer = 0;
        while (timer++ < 4) {
            addDisplayString(".");
            sleep(1000);
        }
        
        addDisplayString(" Updating, same timer, no restart... ");
        try {
            handle.update(standardId, "A".getBytes(), null, new FastCacheTimer(), false);
        } catch (Exception fse) {
            fse.printStackTrace();
            fatal("Unable to update entry (" + fse + ")");
        }
        
        checkEntriesCount(standardId, null, 1);
        
        getTimerEvent(FCConstants.FC_REMOVE_EVT, 4);
        
        checkEntriesCount(standardId, null, 0);
        endDisplayString();
        
    }


    /*
     * Absolute time setup
     */
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, 4);
    // Dividing milliseconds by 1000 truncates to whole epoch seconds; the object form marks this
    // value as absolute through its second argument.
    int timer4 = (int)(calendar.getTime().getTime() / 1000);
    addDisplayString("   Entry removal at " + format.format(calendar.getTime()) + "... ");
    try {
      if (useTimerObject)
        handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(timer4, true, 1, true, true));
      else
        handle.put(standardId, "A".getBytes(), null, timer4);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }
    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_REMOVE_EVT, 4);

    checkEntriesCount(standardId, null, 0);
    endDisplayString();



    calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, 8);
    int timer8 = (int)(calendar.getTime().getTime() / 1000);
    addDisplayString("   Entry removal at " + format.format(calendar.getTime()) + "... ");
    try {
      if (useTimerObject)
        handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(timer8, true, 1, true, true));
      else
        handle.put(standardId, "A".getBytes(), null, timer8);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }
    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_REMOVE_EVT, 8);

    checkEntriesCount(standardId, null, 0);
    endDisplayString();


    /*
     * Timer expiration, infinite delay
     */
    addDisplayString("   Timer expiration in 4 seconds... ");
    try {
      // The entry is kept after expiry: a timer event is expected and the count must stay at 1.
      if (useTimerObject)
        handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(4, false, 1, false, true));
      else
        handle.put(standardId, "A".getBytes(), null, -2147483644);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to create entry (" + fse + ")");
    }
    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_TIMER_EVT, 4);

    checkEntriesCount(standardId, null, 1);
    endDisplayString();


    /*
     * Timer expiration, infinite delay
     */
    addDisplayString("   Timer expiration in 8 seconds... ");
    try {
      // Re-arms the timer on the existing entry; expiry must again produce a timer event, not
      // removal.
      if (useTimerObject)
        handle.setTimer(standardId, "A".getBytes(), new FastCacheTimer(8, false, 1, false, true));
      else
        handle.setTimer(standardId, "A".getBytes(), -2147483640);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to set entry timer (" + fse + ")");
    }
    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_TIMER_EVT, 8);

    checkEntriesCount(standardId, null, 1);
    endDisplayString();


    /*
     * Timer expiration at specific time
     */
    calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, 4);
    int ttimer4 = (int)(calendar.getTime().getTime() / 1000);
    addDisplayString("   Timer expiration at " + format.format(calendar.getTime()) + "... ");
    try {
      // In the raw form the absolute time is combined with 0x80000000, which sets the sign bit of
      // the int.
      if (useTimerObject)
        handle.setTimer(standardId, "A".getBytes(), new FastCacheTimer(ttimer4, true, 1, false, true));
      else
        handle.setTimer(standardId, "A".getBytes(), ttimer4 | 0x80000000);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to set entry timer (" + fse + ")");
    }

    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_TIMER_EVT, 4);

    checkEntriesCount(standardId, null, 1);
    endDisplayString();



    calendar = Calendar.getInstance();
    calendar.add(Calendar.SECOND, 8);
    int ttimer8 = (int)(calendar.getTime().getTime() / 1000);
    addDisplayString("   Timer expiration at " + format.format(calendar.getTime()) + "... ");
    try {
      if (useTimerObject)
        handle.setTimer(standardId, "A".getBytes(), new FastCacheTimer(ttimer8, true, 1, false, true));
      else
        handle.setTimer(standardId, "A".getBytes(), ttimer8 | 0x80000000);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to set entry timer (" + fse + ")");
    }
    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_TIMER_EVT, 8);

    checkEntriesCount(standardId, null, 1);
    endDisplayString();


    /*
     * Timer Setup
     */
    addDisplayString("   Entry removal in 4 seconds... ");
    try {
      // The timer is set to 4 seconds and, 2 seconds later, replaced by an 8-second one; removal
      // must follow within the 8-second window measured from the replacement.
      if (useTimerObject)
        handle.setTimer(standardId, "A".getBytes(), new FastCacheTimer(4, false, 1, true, true));
      else
        handle.setTimer(standardId, "A".getBytes(), 4);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to set entry timer (" + fse + ")");
    }

    timer = 0;
    while (timer++ < 2) {
      sleep(1000);
      addDisplayString(".");
    }

    addDisplayString(" Overwrite for 8 seconds... ");
    try {
      if (useTimerObject)
        handle.setTimer(standardId, "A".getBytes(), new FastCacheTimer(8, false, 1, true, true));
      else
        handle.setTimer(standardId, "A".getBytes(), 8);
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to set entry timer (" + fse + ")");
    }

    checkEntriesCount(standardId, null, 1);

    getTimerEvent(FCConstants.FC_REMOVE_EVT, 8);

    checkEntriesCount(standardId, null, 0);
    endDisplayString();


    if (useTimerObject)
    {
      /*
       * Multiple timer expiration.
       */
      addDisplayString("   Entry removal at third expiration... ");
      try {
        // With a count of 3, two timer events must arrive before the third expiry removes the
        // entry.
        handle.put(standardId, "A".getBytes(), null, new FastCacheTimer(4, false, 3, true, true));
      } catch (Exception fse) {
        fse.printStackTrace();
        fatal("Unable to create entry (" + fse + ")");
      }

      checkEntriesCount(standardId, null, 1);

      getTimerEvent(FCConstants.FC_TIMER_EVT, 4);
      addDisplayString(" ");
      getTimerEvent(FCConstants.FC_TIMER_EVT, 4);
      addDisplayString(" ");
      getTimerEvent(FCConstants.FC_REMOVE_EVT, 4);

      checkEntriesCount(standardId, null, 0);
      endDisplayString();
    }

    /*
     * Release the client handle.
     */
    addDisplayString("   Releasing listener... ");
    // Disconnecting makes the listener's getEvent fail with FC_SOCKERR, which ends its loop, and
    // the thread is also stopped.
    listeningThread.stopRunning();

    int count=0;
    // Polls every 500 ms, up to 10 times, for the client count to fall back to the baseline. A
    // break leaves count between 1 and 10; exhausting the loop leaves it at 11.
    while (count++ < 10) {
      sleep(500);
      try {
        if (handle.getStats().getClients() == clients) break;
      } catch (Exception fse) {
      }

      addDisplayString(".");
    }
    if (count == 11) {
      fatal("Listener clients still present...");
      return;
    }

    checkStats();

    // Both tables must be empty at the end of the timer tests, even though only the standard table
    // was used.
    checkEntriesCount(autoclearId, null, 0);
    checkEntriesCount(standardId, null, 0);

    endDisplayString();
  }


  /*
   * Waits for the specified event from the listen thread.
   */
  private void getTimerEvent(int event, int numSec)
  {
    // Polls receivedEvent once per second for up to numSec+3 seconds. A matching event resets it
    // to 0 so the listener can report the next one; any other nonzero event fails.
    boolean received = false;
    int count;
    for (count=0; count < (numSec+3); count++)
    {
      addDisplayString(".");
      sleep(1000);

      if (receivedEvent != 0)
      {
        if (receivedEvent == event)
        {
          receivedEvent = 0;
          received = true;
          break;
        }
        else
          fatal("Unexpected event (" + receivedEvent + ") received. Expected " + event);
      }
    }

    if (!received)
      fatal("Did not receive expected event");

    // count holds the number of polls before the match. For numSec 4, an event seen at count 0 or
    // 1 (within about 2 seconds) is too early, and count 2 through 6 passes.
    if (count < (numSec-2))
      fatal("Event occurred too early");
  }


  /*
   * Checks the number of entries having a key that matches the pattern (or all keys if pattern is null).
   */
  private void checkEntriesCount(int tableId, byte[] keyPrefix, int expected)
  {
    try {
      // A null prefix counts every entry in the table.
      int count = handle.countPatternKeys(tableId, keyPrefix);
      if (count != expected) fatal("checkEntriesCount: Found " + count + " matching entries, expected " + expected + " entries");
    } catch (Exception fse) {
      fse.printStackTrace();
      fatal("checkEntriesCount: Unable to count entries (" + fse + ")");
    }
  }

  /**
   * Prints one labelled block of statistics, including allocated bytes, which checkStats does not
   * compare.
   */
  private void dumpStats(String text, FastCache.Stats stats)
  {
    System.out.println(text);
    System.out.println("      Number of clients: " + stats.getClients());
    System.out.println("      Number of entries: " + stats.getEntries());
    System.out.println("      Allocated buffers: " + stats.getBuffers());
    System.out.println("      Allocated bytes:   " + stats.getBytes());
  }

  /*
   * Checks the current statistics against the ones we got at the beginning.
   */
  private void checkStats()
  {
    /*
     * Wait a bit to ensure that any timer thread got its notification before we
     * do the checkings.
     */
    sleep(500);

    // The half-second pause lets pending timer handling finish before the snapshot is taken.
    try {
      FastCache.Stats stats = handle.getStats();
      // Clients, entries and buffers are compared with the baseline; a mismatch is only printed
      // and does not end the run.
      if ((stats.getClients() != initialStats.getClients()) ||
    (stats.getEntries() != initialStats.getEntries()) ||
    (stats.getBuffers() != initialStats.getBuffers()))
      {
    System.out.println("\ncheckStats: Statistics do not match expected ones");
    dumpStats("   Expected:", initialStats);
    dumpStats("   Current:", stats);
      }

    } catch (Exception fse) {
      fse.printStackTrace();
      fatal("checkStats: Unable to retrieve current statistics (" + fse + ")");
    }
  }


  /*
   * Errors get reported using a fatal() call.
   */
  private void fatal(String msg)
  {
    // The backup timer is set back before exiting so a failing run does not leave backups
    // disabled.
    try
    {
      if( backupTimer > 0 ) handle.backupTimer(true, backupTimer);
    }
    catch(Exception e)
    {
      System.out.println("\n\nWarning: unable to restore database backup timer");
    }
    System.out.println("\n\nTest failure:");
    System.out.println("   " + msg);
    // Called from worker or listener threads too, this ends the whole process and not just the
    // calling thread.
    System.exit(1);
  }


  /*
   * Waits for the specified number of milliseconds.
   */
  private void sleep(long ms)
  {
    // Interruptions are swallowed, so a wait can end early without any notice.
    try { Thread.sleep(ms); } catch (Exception e) {}
  }


  /*
   * FastCache handle.
   */
  private static FastCache handle;


  /*
   * Unique table IDs.
   */
  private static int autoclearId;
  /**
   * Both IDs come from the first two command-line arguments; the autoclear table is expected to
   * lose its entries when a client disconnects.
   */
  private static int standardId;


  /*
   * Used by the multithread tests.
   */
  private volatile int activeThreads;
  /**
   * Remaining operations in the current multithread round. Workers decrement it inside
   * synchronized(handle), and the main thread reads it without locking to draw the countdown.
   */
  private volatile int loopsToRun;


  /**
   * location is the column reached by fixed text on the current line; lastLocation also counts the
   * countdown digits that putLoopCount has printed after it.
   */
  private int lastLocation;
  private int location;


  /*
   * Statistics. Obtained at the beginning and used to check against the ones
   * retrieved throughout the various stages.
   */
  private FastCache.Stats initialStats;

  /**
   * -1 means the listener thread has not started, 0 means no unconsumed event, and any other value
   * is the last event code not yet taken by getTimerEvent.
   */
  private volatile int receivedEvent=-1;


  /**
   * Moves both column markers to the end of the new text, so a later putLoopCount finds nothing to
   * erase.
   */
  private void addDisplayString(String s)
  {
    location += s.length();
    lastLocation = location;
    System.out.print(s);
  }


  /**
   * Erases the previous countdown and prints the current one. For example, with location 40 and
   * "250" shown, lastLocation is 43, so three backspaces, three spaces and three backspaces clear
   * it.
   */
  private void putLoopCount()
  {
    if (lastLocation != location)
    {
      for (int i=0; i<(lastLocation-location); i++) System.out.print('\b');
      for (int i=0; i<(lastLocation-location); i++) System.out.print(' ');
      for (int i=0; i<(lastLocation-location); i++) System.out.print('\b');
    }
    lastLocation = location;

    // Copies the volatile field once so the zero test and the printed value use the same reading.
    int loopsToRun = this.loopsToRun;
    if (loopsToRun != 0) {
      String s = Integer.toString(loopsToRun);
      System.out.print(s);
      lastLocation += s.length();
    }
  }

  /**
   * Pads the line with spaces to column LINE_SIZE (80) before "[OK]" and then resets both column
   * markers; past column 80 no padding is added.
   */
  private void endDisplayString()
  {
    for (int l=location; l<LINE_SIZE; l++) System.out.print(" ");
    System.out.println("[OK]");
    location = 0;
    lastLocation = 0;
  }


  /**
   * A multithread test thread.
   */
  private class TestThread extends Thread
  {
    /**
     * The shared handle in single-handle rounds, otherwise a handle this thread opened;
     * releaseHandle records which, so that only an owned handle is disconnected.
     */
    private FastCache myHandle;
    private int threadNumber;
    private int tableId;
    private boolean usePut;

    private boolean releaseHandle;

    private int numThreads;
    private int numEntries;

    /**
     * Runs on the main thread, so a failure to open a private handle ends the run before any
     * worker starts.
     */
    TestThread(int threadNumber, int tableId, boolean singleHandle,  boolean usePut, int numThreads, int numEntries)
    {
      this.threadNumber = threadNumber;
      this.usePut       = usePut;
      this.tableId      = tableId;
      this.numThreads   = numThreads;
      this.numEntries   = numEntries;

      if (singleHandle) {
    myHandle = handle;
    releaseHandle = false;
      } else {
    try {
      myHandle = new FastCache("FastCacheTest");
      releaseHandle = true;
    } catch (Exception fse) {
        fse.printStackTrace();
      fatal("Unable to get new database handle (" + fse + ")");
    }
      }
    }

    public void run()
    {
      // activeThreads and loopsToRun are changed only while holding the shared handle's monitor,
      // so concurrent increments and decrements are not lost.
      synchronized (handle) { activeThreads++; }

      // Wait for the other threads to get here, or for one of them to have started its work
      while (activeThreads != numThreads && loopsToRun == numThreads * numEntries * 5) { try { sleep(50); } catch (Exception e) {} }

      Vector keys = new Vector();

      int i=0;
      try {
        // Put mode builds its own unique keys from the thread number and index; getKey mode stores
        // the keys the server returns. Either way the vector indexes keys by entry number.
        for (i=0; i<numEntries; i++)
        {
          byte[] val = ("THREAD " + threadNumber + " ENTRY VALUE " + i).getBytes();
          if (usePut) {
    byte[] key = ("THREAD " + threadNumber + " KEY " + i).getBytes();
              myHandle.put(tableId, key, val, null);
      keys.add(key);
          } else {
      byte[] key = myHandle.getKey(tableId, "KEY ", 12, val, null);
      keys.add(key);
          }

          // Each of the five passes decrements once per entry, which adds up to the numEntries × 5
          // per thread counted in runMultithreadTests.
          synchronized (handle) { loopsToRun--; }
        }
      } catch (Exception fse) {
          fse.printStackTrace();
        fatal("Thread " + threadNumber + ": Unable to create entry (" + fse + ")");
      }

      i=0;
      try {
        for (i=0; i<numEntries; i++)
        {
          byte[] key = (byte[])keys.elementAt(i);
          String s = new String(myHandle.get(tableId, key));
          String expected = "THREAD " + threadNumber + " ENTRY VALUE " + i;
          if (!s.equals(expected))
          {
        System.out.println("KEY: " + new String((byte[])keys.elementAt(i)));
        System.out.println("Expected value: " + expected);
        System.out.println("Retrieved value: " + s);
    fatal("Thread " + threadNumber + ": Entry value does not match created value");
          }

          synchronized (handle) { loopsToRun--; }
        }
      } catch (Exception fse) {
          fse.printStackTrace();
        fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + fse + ")");
      }

      i=0;
      try {
        for (i=0; i<numEntries; i++)
        {
          byte[] val = ("THREAD " + threadNumber + " UPDATED ENTRY VALUE " + i).getBytes();
          // Every value is replaced with an "UPDATED" variant, and the next pass checks the new
          // text is what comes back.
          myHandle.update(tableId, (byte[])keys.elementAt(i), val, null, false);

          synchronized (handle) { loopsToRun--; }
        }
      } catch (Exception fse) {
          fse.printStackTrace();
        fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + fse + ")");
      }

      i=0;
      try {
        for (i=0; i<numEntries; i++)
        {
          byte[] key = (byte[])keys.elementAt(i);
          String s = new String(myHandle.get(tableId, key));
          if (!s.equals("THREAD " + threadNumber + " UPDATED ENTRY VALUE " + i))
        fatal("Thread " + threadNumber + ": Entry value does not match created value");

          synchronized (handle) { loopsToRun--; }
        }
      } catch (Exception fse) {
          fse.printStackTrace();
        fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + fse + ")");
      }

      i=0;
      try {
        for (i=0; i<numEntries; i++)
        {
    byte[] key = (byte[])keys.elementAt(i);
          // Removes every entry this thread created, so a finished round leaves the table empty
          // for the checks in runMultithreadTests.
          myHandle.remove(tableId, key);

          synchronized (handle) { loopsToRun--; }
        }
      } catch (Exception fse) {
          fse.printStackTrace();
        fatal("Thread " + threadNumber + ": Unable to destroy entry (" + fse + ")");
      }

      // Only a handle this thread opened is disconnected; the shared handle stays open for the
      // main thread.
      if (releaseHandle) myHandle.disconnect();

      // The last thread to reach this line brings activeThreads to 0, which ends the countdown
      // loop in runMultithreadTests.
      synchronized (handle) { activeThreads--; }
    }
  }


  /**
   * Background listener for the timer tests: it waits for remove and timer events on the standard
   * table and places each event code in receivedEvent for getTimerEvent.
   */
  private class ListenThread extends Thread
  {
    private FastCache listenHandle;

    ListenThread()
    {
      try {
    listenHandle = new FastCache("FastCacheTest");
      } catch (Exception fse) {
          fse.printStackTrace();
    fatal("Unable to get listener handler (" + fse + ")");
      }

      try {
    // A null key pattern selects every key; the event mask combines remove and timer events with a
    // bitwise OR.
    listenHandle.setListenCriteria(standardId, FCConstants.FC_REMOVE_EVT | FCConstants.FC_TIMER_EVT, null);
    listenHandle.activateListener();
      } catch (Exception fse) {
          fse.printStackTrace();
    fatal("Unable to set listener criteria (" + fse + ")");
      }
    }

    private void stopRunning()
    {
      listenHandle.disconnect();
      stop();
    }

    /**
     * Blocks in getEvent in a loop; an event that arrives while receivedEvent is still nonzero
     * means getTimerEvent has not taken the previous one, and that ends the run.
     */
    public void run()
    {
      // Switching from -1 to 0 releases the wait in runTimerTests.
      receivedEvent = 0;

      while (true)
      {
        FastCache.Entry entry = null;
        try {
          if (listenHandle != null) entry = listenHandle.getEvent();

          if (receivedEvent != 0)
            fatal("Listen thread: too many events received");

          if (entry != null) receivedEvent = entry.getEvent();
        } catch (FastCacheException tfce) {
          // A socket error is how the loop ends after stopRunning disconnects the handle; any
          // other listener error is fatal.
          if (tfce.getCode() == FCConstants.FC_SOCKERR)
          {
            System.out.println("INTERRUPTED");
            break;
          }

          tfce.printStackTrace();
          fatal("Listener got exception (" + tfce + ")");
        }
      }
    }
  }


}
