/*
 * Runs a command-line check of a FastCache database's core behaviour against two tables given as
 * arguments: one where entries are cleared automatically and one standard table. main opens one
 * shared handle, sets the backup timer to 0 and hands control to runTests, which runs put, getKey,
 * list, listener, miscellaneous, multithread and timer blocks in a fixed order. Each block must
 * leave both tables empty, and checkStats compares client, entry and buffer counts with a snapshot
 * taken right after the first flush. Any failure goes through fatal, which restores the backup
 * timer and exits with status 1. Worker and listener threads report back through shared volatile
 * fields.
 */
package com.caltarex.dbase.api;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Test state is kept in static fields set by main plus a few instance fields. Those instance
 * fields are read by the inner thread classes, so a single instance is created and every test runs
 * on it.
 */
public class CoreTest
{
	/**
	 * Reads the two table ids from the command line and an optional third flag, prints the run
	 * conditions, connects, and records the backup timer before starting the tests. Any parse or
	 * connection failure exits with status 1 before a test runs.
	 */
	public static void main( String[] args )
		{
			// Extract parameters. There must be 2, the ids (in the database)
	  		// of the autoclear and standard tables we will use for testing.
			try
			{
				// With fewer than two arguments, args[0] or args[1] throws an index exception. A
				// non-numeric id throws NumberFormatException. The generic catch turns both into
				// the usage message.
				autoclearId	= Integer.parseInt( args[0] );
	  			standardId	= Integer.parseInt( args[1] );
				// The flag is only looked at when there are exactly three arguments, and the match
				// ignores case. "CoreTest 3 4 RunHighLoad" enables the high load block, while a
				// fourth extra argument leaves it disabled.
				if ( args.length == 3 )
					if ( args[2].equalsIgnoreCase ("runhighload") )
						runHighLoadTest = true;
			}
			catch (Exception exception)
			{
				// Exit status 1 is also what fatal uses, so a caller cannot tell a usage error
				// from a test failure by status alone.
				System.out.println ("Invalid syntax: CoreTest <autoclearId> <standardId> [runHighLoad]");
				System.exit (1);
			}
			
			// Display a little warning message...
			System.out.println ();
			System.out.println ("This test tool validates the core functions of the database.");
			System.out.println ("It can be run against a stand-alone database as well as against");
			System.out.println ("two synchronized databases.");
			System.out.println ();
			System.out.println ("Please make sure that no other application is using the");
			System.out.println ("database while this test is running as this would interfere");
			System.out.println ("with the memory leak checks performed by the tester.");
			System.out.println ();
			System.out.println ("For the same reason, do not start a slave database while the");
			System.out.println ("test is running if operating in stand-alone mode, and do not");
			System.out.println ("stop any of the two databases if operating in synchronised mode.");
			// The warning is printed only when the high load block will be skipped, before any
			// connection is opened.
			if ( runHighLoadTest == false )
			{
				System.out.println ();
				System.out.println ("WARNING: The 'runHighLoad' parameter was not specified on the");
				System.out.println ("command line and the (lengthy) high load tests will not be run.");
				System.out.println ();
			}
			System.out.print ("Hit <RETURN> to start the tests...");
			System.out.println ();
			
			// Get an handle to the database.
	  		try
	  		{
				// This handle is the static one that every test method uses. The first multithread
				// phase of TestThread also shares it between threads.
				handle	= new FastCache ("CoreTest");
	  		}
	  		catch (Exception exception)
	  		{
				System.out.println ("Unable to get FastCache handle (" + exception + ")");
	  			System.exit (1);
	  		}
			
			// Display the database and slave addresses
	  		try
	  		{
				// A one-element vector is treated as a stand-alone database. Any larger size is
				// read as master at index 0 and slave at index 1, and further elements are not
				// shown.
				Vector	ipAddresses = handle.getAddressingData ();
				if ( ipAddresses.size () == 1 )
				{
					System.out.println ("Running tests against stand-alone database at " + ipAddresses.elementAt (0));
				}
				else
				{
					System.out.println ("Running tests against synchronized databases.");
					System.out.println ("   Master is at " + ipAddresses.elementAt (0));
					System.out.println ("   Slave is at  " + ipAddresses.elementAt (1));
				}
				
				// Set the backup timer to 0 and save the current one so we can
				// restore it when done or in case of failure.
				backupTimer	= handle.backupTimer (true, 0);
				System.out.println ();
	  		}
	  		catch (Exception exception)
	  		{
				// Failure here also covers the backup timer call that follows the addressing
				// query, since both sit in this try block.
				exception.printStackTrace ();
				System.out.println ("Unable to get FastCache addressing data (" + exception + ")");
	  			System.exit (1);
	  		}
			
			// Run all tests...
			(new CoreTest ()).runTests ();
	  }
	
	// Private constructor
	private CoreTest ()
		{
			
		}
	
	
	// Main testing method...
	private void runTests ()
		{
			// Get rid of all entries...
			try
			{
				// Both tables are emptied before the statistics snapshot. That way initialStats
				// describes empty tables, and every later checkStats can require the same counts.
				handle.flush (autoclearId);
				handle.flush (standardId);
			}
			catch (Exception exception)
			{
				exception.printStackTrace ();
				fatal ("Unable to flush entries (" + exception + ")");
			}
			
			// We should now have 0 entries. Get the current statistics so we
			// can compare them against expected ones.
			try
			{
				// initialStats is the reference for every checkStats call. It includes the client
				// count of this single connection, so any extra handle opened later must be
				// disconnected before the next checkStats.
				initialStats	= handle.getStats ();
			}
			catch (Exception exception)
			{
				exception.printStackTrace ();
				fatal ("runTests: Unable to retrieve current statistics (" + exception + ")");
			}
			
			// Test creation of entries
			System.out.println ("Running Put tests on non autoclear table...");
	  		// The standard table runs first, then the autoclear table. Each block ends with a zero
	  		// entry count and a stats check, so the next block can assume empty tables.
	  		runPutTests (standardId);
			System.out.println ("Running Put tests on autoclear table...");
	  		runPutTests (autoclearId);
			
			// Test creation of entries with key generation
			System.out.println ("Running GetKey tests on non autoclear table...");
	  		runGetKeyTests (standardId);
			System.out.println ("Running GetKey tests on autoclear table...");
	  		runGetKeyTests (autoclearId);
			
			// Test list operations
			System.out.println ("Running List tests on non autoclear table...");
	  		runListTests (standardId);
			System.out.println ("Running List tests on autoclear table...");
	  		runListTests (autoclearId);
			
			// Test listener operations
			System.out.println ("Running Listener tests...");
			// The listener tests use both tables and open three extra connections. They close them
			// again before returning, so the client count matches the snapshot.
			runListenTests ();
			
			// Test miscellaneous commands
			System.out.println ("Running Miscellaneous tests...");
			runMiscTests ();
			
			// Test multithreading
			System.out.println ("Running Multithread Put tests on non autoclear table...");
			// The arguments are the table, the number of threads, the entries per thread, and
			// whether entries are created with put (true) or with generated keys through getKey
			// (false).
			runMultithreadTests (standardId, 10, 500, true);
			System.out.println ("Running Multithread Put tests on autoclear table...");
			runMultithreadTests (autoclearId, 10, 500, true);
			System.out.println ("Running Multithread getKey tests on non autoclear table...");
			runMultithreadTests (standardId, 10, 500, false);
			System.out.println ("Running Multithread getKey tests on autoclear table...");
			runMultithreadTests (autoclearId, 10, 500, false);
			
			// Optional: high load tests.
			if ( runHighLoadTest )
			{
				System.out.println ("Running high load put tests on non autoclear table...");
				// The high load runs use 100 threads of 2000 entries, so each phase counts down
				// 100 * 2000 * 5 = 1,000,000 operations.
				runMultithreadTests (standardId, 100, 2000, true);
				System.out.println ("Running high load put tests on autoclear table...");
				runMultithreadTests (autoclearId, 100, 2000, true);
				System.out.println ("Running high load getKey tests on non autoclear table...");
				runMultithreadTests (standardId, 100, 2000, false);
				System.out.println ("Running high load getKey tests on autoclear table...");
				runMultithreadTests (autoclearId, 100, 2000, false);
			}
			else
			{
				System.out.println ("High load tests skipped. ('runHighLoad' parameter not specified)");
			}
			
			// Check timers
			System.out.println ("Running Timer tests...");
			// The first run passes FastCacheTimer objects. The second passes the plain integer
			// timer values the API also accepts, where a set high bit asks for expiration only.
			runTimerTests (true);
			System.out.println ("Running Timer tests in compatibility mode...");
			runTimerTests (false);
			try
			{
				// The timer is restored only when the saved value is positive. The field starts at
				// -1, and a saved value of 0 is left as the test set it.
				if ( backupTimer > 0 )
					handle.backupTimer (true, backupTimer);
			}
			catch (Exception exception)
			{
				System.out.println ("\nWarning: unable to restore database backup timer.");
				System.out.println ("The database should probably be restarted...");
			}
			// We made it!!!
	  		System.out.println ("\n   !!! ALL TESTS PASSED !!!\n");
	  		// Exit status 0 is reached only if no fatal call or stats mismatch has exited earlier.
	  		System.exit (0);
		}
	
	
	// Test all basic entry creation functions
	private void runPutTests (int dbId)
		{
			// Trying to create an entry with no key is rejected.
			addDisplayString ("   Entry creation with no key rejected... ");
	  		// fatal calls System.exit, so calling it inside the try cannot be swallowed by the
	  		// catch that follows.
	  		try
  			{
  				handle.put (dbId, null, null, 0);
				fatal ("Was able to create entry with no key");
  			}
  			catch (FastCacheException exception)
  			{
  				// Any FastCacheException with another code is treated as a failure. An exception
  				// of another type is not caught here and propagates out of the test.
  				if ( exception.getCode () != FCConstants.FC_NOKEY )
  				{
  					exception.printStackTrace ();
  					fatal ("Unexpected error (" + exception + ")");
  				}
  			}
			// A null pattern counts every entry in the table, so 0 proves the rejected put left
			// nothing behind.
			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
			
			// Check duplicate entry creation
			addDisplayString ("   Duplicate entry creation: Creating... ");
	  		try
  			{
  				handle.put (dbId, "KEY".getBytes(), "VALUE".getBytes(), 0);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create initial entry (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, 1);
			
			addDisplayString ("Trying again... ");
	  		try
  			{
  				// The retry uses the same key with a different value and must fail with FC_EXISTS.
  				// The count staying at 1 shows no second entry was added.
  				handle.put (dbId, "KEY".getBytes(), "VAL".getBytes(), 0);
				fatal ("Was able to create duplicate entry");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_EXISTS )
  				{
  					exception.printStackTrace ();
  					fatal ("Unexpected error (" + exception + ")");
  				}
  			}
			checkEntriesCount (dbId, null, 1);
			
			addDisplayString ("Failed, removing... ");
	  		try
  			{
  				// Removing the original entry returns the table to zero. The stats check after it
  				// verifies the duplicate attempt freed its buffers.
  				handle.remove (dbId, "KEY".getBytes ());
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to destroy initial entry (" + exception + ")");
  			}
  			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
			
			// A null delay means the entry is not created
			addDisplayString ("   Null delay entry is not created... ");
	  		try
  			{
  				// This put must not throw, yet no entry may remain afterwards.
  				handle.put (dbId, "1".getBytes(), null, FCConstants.FC_NULL_DELAY);
  			}
  			catch (FastCacheException exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create null delay entry (" + exception + ")");
  			}
  			// The null-delay put succeeded above, so this zero count is what shows that such an
  			// entry is not stored.
  			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
			
			// Check large entries handling
			addDisplayString ("   Large entry handling: Creating... ");
			try
  			{
				// Create a key and value longer than internal buffers. This will
				// have the effect of reallocating new bigger buffers.
				byte[]	keyBytes = new byte [LARGE_KEY_SIZE];
				// The cast keeps only the low 8 bits. Key byte 255 is -1, byte 256 wraps to 0, and
				// the 16000-byte key repeats the 0..255 cycle.
				for ( int loop = 0; loop < keyBytes.length; loop++ )
					keyBytes[loop] = (byte)loop;
				byte[]	valueBytes = new byte [LARGE_VALUE_SIZE];
				// Values are shifted by one from the key pattern. Value byte 0 is 1 and byte 255
				// is (byte)256, which is 0, so key and value contents differ.
				for ( int loop = 0; loop < valueBytes.length; loop++ )
					valueBytes[loop] = (byte)(loop + 1);
				handle.put (dbId, keyBytes, valueBytes, 0);
				checkEntriesCount (dbId, null, 1);
				
				// Now get value back.
				addDisplayString ("Retrieving... ");
				byte[]	retrievedValue = handle.get (dbId, keyBytes);
				
				// Make sure that retrieved value matches created one
				addDisplayString ("Checking... ");
				checkEntriesCount (dbId, null, 1);
				// Lengths are compared first so that the byte loop below cannot index past the end
				// of a shorter returned array.
				if ( valueBytes.length != retrievedValue.length )
					fatal ("Retrieved value does not have expected size");
				for ( int loop = 0; loop < valueBytes.length; loop++ )
					if ( valueBytes[loop] != retrievedValue[loop] )
						fatal ("Retrieved value does not match initial one");
				
				// Destroy created entry.
				addDisplayString ("Removing... ");
				checkEntriesCount (dbId, null, 1);
				handle.remove (dbId, keyBytes);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Exception while handling large entry (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
			
			// Now go for a real functional test: create 500 entries!
			addDisplayString ("   500 entries test: Creating... ");
			try
  			{
				// The keys are "PUT ENTRY 0" through "PUT ENTRY 499" with matching values. The
				// index alone lets the later loops rebuild each key and its expected value.
				for ( int loop = 0; loop < NUM_ENTRIES; loop++ )
				{
					String	key		= "PUT ENTRY " + loop;
					String	value	= "PUT ENTRY VALUE " + loop;
	  				handle.put (dbId, key.getBytes(), value.getBytes(), 0);
				}
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
			addDisplayString ("Checking... ");
			checkEntriesCount (dbId, null, NUM_ENTRIES);

			// Verify that all entries were created correctly
			try
  			{
				for ( int loop = 0; loop < NUM_ENTRIES; loop++ )
				{
					String	key			= "PUT ENTRY " + loop;
					// getBytes and new String both use the platform default charset. These ASCII
					// keys and values therefore round-trip unchanged.
					byte[]	valueBytes	= handle.get (dbId, key.getBytes());
					String	value		= new String (valueBytes);
					if ( value.equals ("PUT ENTRY VALUE " + loop) == false )
						fatal ("Entry value does not match created value");
				}
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to retrieve entry (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, NUM_ENTRIES);
			
			// Get rid of entries
			addDisplayString ("Removing... ");
			try
  			{
				// Every one of the 500 keys is removed by name. The final count of 0 shows none
				// was lost or duplicated.
				for ( int loop = 0; loop < NUM_ENTRIES; loop++ )
				{
					String	key	= "PUT ENTRY " + loop;
	  				handle.remove (dbId, key.getBytes ());
				}
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to destroy entry (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
		}
	
	
	// Test all getKey functions
	private void runGetKeyTests (int dbId)
		{
			// Trying to create an entry with no pattern is rejected.
			addDisplayString ("   Entry creation with no key rejected... ");
	  		try
  			{
  				// getKey with a null pattern must fail with FC_NOPATTERN rather than FC_NOKEY,
  				// which put uses.
  				handle.getKey (dbId, null, 0, null, 0);
				fatal ("Was able to create entry with no key");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_NOPATTERN )
  				{
  					exception.printStackTrace ();
  					fatal ("Unexpected error (" + exception + ")");
  				}
  			}
			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
			
			// Check large entries handling
			addDisplayString ("   Large entry handling: Creating... ");
			try
  			{
				// Create a pattern and value longer than internal buffers. This will
				// have the effect of reallocating new bigger buffers.
				byte[]	patternBytes = new byte [8000];
				// Builds an 8000-byte lowercase pattern cycling through the alphabet. Index 0 is
				// 'a', 25 is 'z' and 26 is 'a' again.
				for ( int loop = 0; loop < patternBytes.length; loop++ )
					patternBytes[loop] = (byte)(loop % 26 + 'a');
				String	pattern	= new String (patternBytes);
				byte[]	valueBytes = new byte [LARGE_VALUE_SIZE];
				for ( int loop = 0; loop < valueBytes.length; loop++ )
					valueBytes[loop] = (byte)(loop + 1);
				// The returned key bytes are kept because the later get and remove need them. The
				// pattern string alone cannot be used to look the entry up.
				byte[]	keyBytes = handle.getKey (dbId, pattern, 16000, valueBytes, 0);
				checkEntriesCount (dbId, null, 1);
				
				// Now get value back.
				addDisplayString ("Retrieving... ");
				byte[]	retrievedValue = handle.get (dbId, keyBytes);
				
				// Make sure that retrieved value matches created one
				addDisplayString ("Checking... ");
				checkEntriesCount (dbId, null, 1);
				if ( valueBytes.length != retrievedValue.length )
					fatal ("Retrieved value does not have expected size");
				for ( int loop = 0; loop < valueBytes.length; loop++ )
					if ( valueBytes[loop] != retrievedValue[loop] )
						fatal ("Retrieved value does not match initial one");
				
				// Destroy created entry.
				addDisplayString ("Removing... ");
				checkEntriesCount (dbId, null, 1);
				handle.remove (dbId, keyBytes);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Exception while handling large entry (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
			
			// Now go for a real functional test: create 500 entries!
			addDisplayString ("   500 entries test: Creating... ");
			// Keys are stored in creation order, so index n in this vector pairs with the value
			// "GETKEY ENTRY VALUE n".
			Vector	keys = new Vector ();
			try
  			{
				for ( int loop = 0; loop < NUM_ENTRIES; loop++ )
				{
					String	value	= "GETKEY ENTRY VALUE " + loop;
	  				// All 500 calls pass the same "KEY " pattern. The count of 500 that follows
	  				// shows that each call produced a distinct key.
	  				byte[]	key		= handle.getKey (dbId, "KEY ", 12, value.getBytes(), 0);
					keys.add (key);
				}
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
			addDisplayString ("Checking... ");
			checkEntriesCount (dbId, null, NUM_ENTRIES);

			// Verify that all entries were created correctly
			try
  			{
				for ( int loop = 0; loop < NUM_ENTRIES; loop++ )
				{
					// The cast matches what was added. The vector is raw, so the element type is
					// not checked by the compiler.
					byte[]	key			= (byte[])keys.elementAt (loop);
					byte[]	valueBytes	= handle.get (dbId, key);
					String	value		= new String (valueBytes);
					if ( value.equals ("GETKEY ENTRY VALUE " + loop) == false )
						fatal ("Entry value does not match created value");
				}
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to retrieve entry (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, NUM_ENTRIES);
			
			// Get rid of entries
			addDisplayString ("Removing... ");
			try
  			{
				for ( int loop = 0; loop < NUM_ENTRIES; loop++ )
				{
					byte[]	key	= (byte[])keys.elementAt (loop);
	  				handle.remove (dbId, key);
				}
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to destroy entry (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
		}
	
	
	// Test autoclear behaviour. Not called by runTests.
	private void runAutoclearTests (int dbId)
		{
  			addDisplayString ("   Creating " + NUM_ENTRIES + " entries... ");
			int loop;
			try
  			{
				// The loop variable is declared outside so that both waiting branches below can
				// reuse it.
				for ( loop = 0; loop < NUM_ENTRIES; loop++ )
				{
					String	key		= "PUT ENTRY " + loop;
					String	value	= "PUT ENTRY VALUE " + loop;
	  				handle.put (dbId, key.getBytes(), value.getBytes(), 0);
				}
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, NUM_ENTRIES);
			
			addDisplayString ("Disconnecting... ");
			// The disconnect ends the session that created the entries. That end of session is
			// what the autoclear table is expected to react to.
			handle.disconnect ();
			
			// If the table is autoclear, entries should be removed.
			// Check removal.
			if ( dbId == autoclearId )
			{
				addDisplayString ("Checking removal... ");
				int	entriesLeft = 0;
				// Polls up to 200 times at 100 ms, about 20 seconds, and stops early as soon as
				// the count reaches 0.
				for ( loop = 0; loop < 200; loop++ )
				{
					try
					{
						sleep (100);
						entriesLeft = handle.countPatternKeys (dbId, null);
					}
					catch (Exception exception)
					{
						exception.printStackTrace ();
						fatal ("Unable to count entries (" + exception + ")");
					}
					if ( entriesLeft == 0 )
						break;
				}
				// entriesLeft holds the last count read. A nonzero value means every poll still
				// saw entries.
				if ( entriesLeft != 0 )
					fatal ("All entries were not removed after 20 seconds");
			}
			else
			{
				// We have a standard table. Entries should still be there.
				// Wait a couple of seconds that way and make sure the entries
				// are still there
				addDisplayString ("No removal? ");
				try
				{
					// Four one-second waits, each printing a dot, give the database time to clear
					// the entries wrongly before the count is taken.
					loop = 0;
					while ( loop < 4 )
					{
						sleep (1000);
						loop++;
						addDisplayString (".");
					}
					if ( handle.countPatternKeys (dbId, null) != NUM_ENTRIES )
						fatal ("Entries were removed on disconnect on non autoclear table");
				}
				catch (Exception exception)
				{
					exception.printStackTrace ();
	  				fatal ("Unable to count entries (" + exception + ")");
				}
				
				// Now really empty table contents to clean up database...
				addDisplayString ("OK, Flushing... ");
				try
				{
					// Disconnecting left the standard table's entries in place, so they must be
					// flushed for the final zero count and stats check.
					handle.flush (dbId);
	  			}
	  			catch (Exception exception)
	  			{
	  				exception.printStackTrace ();
					fatal ("Unable to flush entries (" + exception + ")");
	  			}
			}
			checkStats ();
  			checkEntriesCount (dbId, null, 0);
			endDisplayString ();
		}
	

	// Test miscellaneous commands
	private void runMiscTests ()
		{
			// Create a test entry for testing miscellaneous commands...
	  		addDisplayString ("   Creating test entry... ");
	  		try
  			{
  				// Key "A" with a null value and delay 0 does create an entry, unlike the
  				// FC_NULL_DELAY delay. It is used by the check and lock tests and removed during
  				// cleanup.
  				handle.put (standardId, "A".getBytes(), null, 0);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create test entry (" + exception + ")");
  			}
			// Exactly one entry is required, because the later "Unknown" cases rely on "B" not
			// existing yet.
			checkEntriesCount (standardId, null, 1);
			endDisplayString ();
			
			addDisplayString ("   Check command test: No key... ");
	  		try
  			{
				// check with a null key must fail with FC_NOKEY. A boolean result here would mean
				// the key was not validated.
				handle.check (standardId, null);
				fatal ("Was able to issue a Check command without key");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_NOKEY )
  				{
  					exception.printStackTrace ();
					fatal ("Got unexpected error code (" + exception + ")");
  				}
  			}
			addDisplayString ("Unknown entry... ");
	  		try
  			{
				// check returns a boolean rather than throwing for a missing key, so a true here
				// is the failure.
				if ( handle.check (standardId, "B".getBytes ()) )
					fatal ("Unknown entry was reported as existing");
  			}
	  		catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to check for entry presence (" + exception + ")");
  			}
			addDisplayString ("Known entry... ");
	  		try
  			{
				if ( handle.check (standardId, "A".getBytes ()) == false )
					fatal ("Known entry was reported as not present");
  			}
	  		catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to check for entry presence (" + exception + ")");
  			}
			endDisplayString ();
			
			addDisplayString ("   Lock command test: No key... ");
	  		try
  			{
				// The third argument selects lock (true) or unlock (false). A null key is rejected
				// with FC_NOKEY in both modes.
				handle.lock (standardId, null, true);
				fatal ("Was able to issue a Lock command without key");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_NOKEY )
  				{
  					exception.printStackTrace ();
					fatal ("Got unexpected error code (" + exception + ")");
  				}
  			}
			addDisplayString ("Unknown... ");
	  		try
  			{
				// Locking requires an existing entry, and "B" has not been created yet.
				handle.lock (standardId, "B".getBytes (), true);
				fatal ("Was able to lock a non existing entry");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_NOTFOUND )
  				{
  					exception.printStackTrace ();
					fatal ("Got unexpected error code (" + exception + ")");
  				}
  			}
			addDisplayString ("Lock... ");
	  		try
  			{
				handle.lock (standardId, "A".getBytes (), true);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to lock entry (" + exception + ")");
  			}
			addDisplayString ("Again... ");
	  		try
  			{
				// Locking an entry this same handle already holds must fail with FC_LOCKAGAIN, so
				// locks cannot be taken twice.
				handle.lock (standardId, "A".getBytes (), true);
				fatal ("Was able to lock an already locked entry");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_LOCKAGAIN )
  				{
  					exception.printStackTrace ();
					fatal ("Got unexpected error code (" + exception + ")");
  				}
  			}
			addDisplayString ("Unlock... ");
	  		try
  			{
				// The unlock is needed before cleanup, and the next step relies on the entry being
				// unlocked.
				handle.lock (standardId, "A".getBytes (), false);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to unlock entry (" + exception + ")");
  			}
			addDisplayString ("Again... ");
	  		try
  			{
				// A second unlock must fail with FC_NOLOCK, which shows the first one really
				// released the lock.
				handle.lock (standardId, "A".getBytes (), false);
				fatal ("Was able to unlock an unlocked entry");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_NOLOCK )
  				{
  					exception.printStackTrace ();
					fatal ("Got unexpected error code (" + exception + ")");
  				}
  			}
			endDisplayString ();
			
			addDisplayString ("   Update command test: No key... ");
	  		try
  			{
				// The trailing boolean is the force flag. With a null key, update must fail with
				// FC_NOKEY whatever the flag.
				handle.update (standardId, null, null, 0, false);
				fatal ("Was able to issue an Update command without key");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_NOKEY )
  				{
  					exception.printStackTrace ();
					fatal ("Got unexpected error code (" + exception + ")");
  				}
  			}
			addDisplayString ("Unknown... ");
	  		try
  			{
				// Without force, updating a missing key must fail with FC_NOTFOUND.
				handle.update (standardId, "B".getBytes (), null, 0, false);
				fatal ("Was able to update a non existing entry");
  			}
  			catch (FastCacheException exception)
  			{
  				if ( exception.getCode () != FCConstants.FC_NOTFOUND )
  				{
  					exception.printStackTrace ();
					fatal ("Got unexpected error code (" + exception + ")");
  				}
  			}
			addDisplayString ("Force... ");
	  		try
  			{
				// With force set, the update creates "B". The unforced update after it succeeds
				// only because "B" now exists.
				handle.update (standardId, "B".getBytes (), null, 0, true);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to force entry update (" + exception + ")");
  			}
			addDisplayString ("Known... ");
	  		try
  			{
				handle.update (standardId, "B".getBytes (), "value".getBytes(), 0, false);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to update entry (" + exception + ")");
  			}
			addDisplayString ("Check... ");
	  		try
  			{
				// The read-back proves the unforced update replaced the null value with "value".
				String	value = new String (handle.get (standardId, "B".getBytes ()));
				if ( value.equals ("value") == false )
					fatal ("Unexpected updated entry value");
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to get entry (" + exception + ")");
  			}
			endDisplayString ();
			
			addDisplayString ("   Ping command test... ");
	  		try
  			{
				handle.ping ();
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to ping database (" + exception + ")");
  			}
			endDisplayString ();
			
			addDisplayString ("   Cleaning up... ");
			try
			{
				// Both "A" and the "B" made by the forced update are removed. The zero count
				// confirms no other entry was created along the way.
				handle.remove (standardId, "A".getBytes ());
				handle.remove (standardId, "B".getBytes ());
			}
			catch (Exception exception)
			{
				exception.printStackTrace ();
				fatal ("Unable to remove entries (" + exception + ")");
			}
			checkEntriesCount (standardId, null, 0);
			checkStats ();
			endDisplayString ();
		}
	
	
	// Test listing operations
	private void runListTests (int dbId)
		{
			// Listing entries without a previous listSetup is rejected.
			addDisplayString ("   listEntries rejected with no listSetup... ");
	  		try
  			{
  				// listEntries without a list set up must fail with -11.
  				handle.listEntries (10);
				fatal ("Was able to list entries without listSetup");
  			}
  			catch (FastCacheException exception)
  			{
  				// The table is still empty here, and the check that follows confirms the failed
  				// call created nothing.
  				if ( exception.getCode () != FCConstants.FC_NOLIST )
  				{
  					exception.printStackTrace ();
  					fatal ("Unexpected error (" + exception + ")");
  				}
  			}
			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
			
			// List on empty table.
			addDisplayString ("   Listing empty table... ");
			// With 0 expected, listSetup must return 0. The paging loop is then skipped and only
			// the closing check in the helper runs.
			listEntries (dbId, null, 0, 0, false);
			checkEntriesCount (dbId, null, 0);
			checkStats ();
			endDisplayString ();
			
			// Now test listing with entries in table.
			addDisplayString ("   Creating test entries... ");
			// Creates A0..A9, AA0..AA4 and B0..B19, each with value key + "value". That is 10 + 5
			// + 20 = 35 entries.
			createEntries (dbId, "A", 10);
			createEntries (dbId, "AA", 5);
			createEntries (dbId, "B", 20);
			checkEntriesCount (dbId, null, 35);
			endDisplayString ();
			
			// List all entries
			addDisplayString ("   List no pattern, no values: All... ");
			// A listCount of 0 asks for everything left in one call. A value of 10 gives batches
			// of 10, 10, 10 and 5.
			listEntries (dbId, null, 35, 0, false);
			addDisplayString ("By 10... ");
			listEntries (dbId, null, 35, 10, false);
			addDisplayString ("By 5... ");
			listEntries (dbId, null, 35, 2, false);
			addDisplayString ("By 2... ");
			listEntries (dbId, null, 35, 2, false);
			addDisplayString ("By 1... ");
			listEntries (dbId, null, 35, 1, false);
			endDisplayString ();
			
			// List all entries with values
			addDisplayString ("   List no pattern, with values: All... ");
			listEntries (dbId, null, 35, 0, true);
			addDisplayString ("By 10... ");
			listEntries (dbId, null, 35, 10, true);
			addDisplayString ("By 5... ");
			listEntries (dbId, null, 35, 2, true);
			addDisplayString ("By 2... ");
			listEntries (dbId, null, 35, 2, true);
			addDisplayString ("By 1... ");
			listEntries (dbId, null, 35, 1, true);
			endDisplayString ();
			
			// List entries using pattern 1
			addDisplayString ("   List pattern 1, no values: All... ");
			// Pattern "A" is a prefix match, so it also selects AA0..AA4: 10 + 5 = 15 entries.
			listEntries (dbId, "A", 15, 0, false);
			addDisplayString ("By 10... ");
			listEntries (dbId, "A", 15, 10, false);
			addDisplayString ("By 5... ");
			listEntries (dbId, "A", 15, 2, false);
			addDisplayString ("By 2... ");
			listEntries (dbId, "A", 15, 2, false);
			addDisplayString ("By 1... ");
			listEntries (dbId, "A", 15, 1, false);
			endDisplayString ();
			
			// List entries using pattern 1 with values
			addDisplayString ("   List pattern 1, with values: All... ");
			listEntries (dbId, "A", 15, 0, true);
			addDisplayString ("By 10... ");
			listEntries (dbId, "A", 15, 10, true);
			addDisplayString ("By 5... ");
			listEntries (dbId, "A", 15, 2, true);
			addDisplayString ("By 2... ");
			listEntries (dbId, "A", 15, 2, true);
			addDisplayString ("By 1... ");
			listEntries (dbId, "A", 15, 1, true);
			endDisplayString ();
			
			// List entries using pattern 2
			addDisplayString ("   List pattern 2, no values: All... ");
			// "B" matches B0..B19 only, giving 20 entries.
			listEntries (dbId, "B", 20, 0, false);
			addDisplayString ("By 10... ");
			listEntries (dbId, "B", 20, 10, false);
			addDisplayString ("By 5... ");
			listEntries (dbId, "B", 20, 2, false);
			addDisplayString ("By 2... ");
			listEntries (dbId, "B", 20, 2, false);
			addDisplayString ("By 1... ");
			listEntries (dbId, "B", 20, 1, false);
			endDisplayString ();
			
			// List entries using pattern 2 with values
			addDisplayString ("   List pattern 2, with values: All... ");
			listEntries (dbId, "B", 20, 0, true);
			addDisplayString ("By 10... ");
			listEntries (dbId, "B", 20, 10, true);
			addDisplayString ("By 5... ");
			listEntries (dbId, "B", 20, 2, true);
			addDisplayString ("By 2... ");
			listEntries (dbId, "B", 20, 2, true);
			addDisplayString ("By 1... ");
			listEntries (dbId, "B", 20, 1, true);
			endDisplayString ();
			
			// List entries using pattern 3
			addDisplayString ("   List pattern 3, no values: All... ");
			// "AA" matches only the five AA entries. The ten A0..A9 keys have a digit in second
			// position.
			listEntries (dbId, "AA", 5, 0, false);
			addDisplayString ("By 10... ");
			listEntries (dbId, "AA", 5, 10, false);
			addDisplayString ("By 5... ");
			listEntries (dbId, "AA", 5, 2, false);
			addDisplayString ("By 2... ");
			listEntries (dbId, "AA", 5, 2, false);
			addDisplayString ("By 1... ");
			listEntries (dbId, "AA", 5, 1, false);
			endDisplayString ();
			
			// List entries using pattern 3 with values
			addDisplayString ("   List pattern 3, with values: All... ");
			listEntries (dbId, "AA", 5, 0, true);
			addDisplayString ("By 10... ");
			listEntries (dbId, "AA", 5, 10, true);
			addDisplayString ("By 5... ");
			listEntries (dbId, "AA", 5, 2, true);
			addDisplayString ("By 2... ");
			listEntries (dbId, "AA", 5, 2, true);
			addDisplayString ("By 1... ");
			listEntries (dbId, "AA", 5, 1, true);
			endDisplayString ();
			
			// List entries using a pattern with no match: no entry is returned
			addDisplayString ("   List unknown pattern... ");
			// None of B0..B19 starts with "BB". listSetup must report 0 and no entry may be
			// returned.
			listEntries (dbId, "BB", 0, 0, true);
			endDisplayString ();
			
			// Test listDone to be sure it works as expected...
			addDisplayString ("   ListDone test: Listing...");
			try
	  		{
  				// Opens a list over all 35 entries and leaves it undrained, so the flush and
  				// listDone below run with a list still open.
  				if ( handle.listSetup (dbId, null, true) != 35 )
  					fatal ("Unable to setup list");
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to setup list (" + exception + ")");
  			}
			// Flush the table and cancel the list. Table should now have 0 entries.
			addDisplayString ("Flushing...");
	  		try
  			{
  				// Flushing while a list is open must still empty the table, as the zero count
  				// after it shows.
  				handle.flush (dbId);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to flush entries (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, 0);
			addDisplayString ("Cancelling list...");
	  		try
  			{
  				// listDone must accept cancelling a list whose entries were flushed before any
  				// were read.
  				handle.listDone ();
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to cancel list (" + exception + ")");
  			}
			checkEntriesCount (dbId, null, 0);
			// The stats check confirms that cancelling the list freed whatever buffers it held.
			checkStats ();
			endDisplayString ();
		}
	
	
	// Test listener operations
	private void runListenTests ()
	{
		// Create initial entries list
		addDisplayString ("   Creating initial entry list... ");
		// Autoclear gets A0, B0, B1, C0, C1, C2 and standard gets A0, A1, A2, B0, B1, C0. Every
		// value has the form key + "value".
		createEntries (autoclearId, "A", 1);
		createEntries (autoclearId, "B", 2);
		createEntries (autoclearId, "C", 3);
		createEntries (standardId, "A", 3);
		createEntries (standardId, "B", 2);
		createEntries (standardId, "C", 1);
		checkEntriesCount (autoclearId, null, 6);
		checkEntriesCount (standardId, null, 6);
		endDisplayString ();

		// Retrieve number of connected clients
		int	numClients = 0;
		try
		{
			// Only the client count is read here.
			FastCache.Stats	stats = handle.getStats ();
			numClients	= stats.getClients ();
		}
		catch (Exception exception)
		{
			exception.printStackTrace ();
  			fatal ("Unable to retrieve number of clients (" + exception + ")");
		}
			
		// Now open new connections to set listener criteria and set the criterias
		addDisplayString ("   Setting up listeners... ");
		FastCache	listener0 = null;
		FastCache	listener1 = null;
		FastCache	listener2 = null;
		try
  		{
			// Each new handle is one more client in the stats. They must all be disconnected
			// before the checkStats at the end of this method.
			listener0		= new FastCache ("CoreTest");
			listener1		= new FastCache ("CoreTest");
			listener2		= new FastCache ("CoreTest");
  		}
  		catch (Exception exception)
  		{
  			exception.printStackTrace ();
  			fatal ("Unable to instantiate listener handles (" + exception + ")");
  		}

		// Set listener criterias
		try
  		{
			// listener0 watches autoclear keys starting with "A" and standard keys starting with
			// "B", and listener1 the reverse. listener2 watches the whole autoclear table with a
			// null pattern. The flag values decide which events and values arrive, and the reads
			// below are the expected result.
			int	list0Flags	= 151;
			int	list1Flags	=	247;
			int	list0StandardFlags	= 23;
			int	list1StandardFlags	= 119;
			int	list2Flags	= 100;
			// Criteria are set for each table before activateListener. Two criteria on one handle
			// cover both tables.
			listener0.setListenCriteria (autoclearId, list0Flags, "A".getBytes());
			listener0.setListenCriteria (standardId, list0StandardFlags, "B".getBytes());
			listener0.activateListener ();
			listener1.setListenCriteria (standardId, list1StandardFlags, "A".getBytes());
			listener1.setListenCriteria (autoclearId, list1Flags, "B".getBytes());
			listener1.activateListener ();
			listener2.setListenCriteria (autoclearId, list2Flags, null);
			listener2.activateListener ();
  		}
  		catch (Exception exception)
  		{
  			exception.printStackTrace ();
  			fatal ("Unable to set listener criterias (" + exception + ")");
  		}
		endDisplayString ();

		// First get all initial lists (event 32: initial entry, event 64 on table 4096: initial list done)
		addDisplayString ("   Getting initial lists... ");
		// listener1's initial list is the three standard "A" entries with values, then the two
		// autoclear "B" entries without values. A list-done event with table FC_NOTABLE_ID and no
		// value follows.
		getEvent (standardId, listener1, FCConstants.FC_LIST_EVT, "A", true);
		addDisplayString (".");
		getEvent (standardId, listener1, FCConstants.FC_LIST_EVT, "A", true);
		addDisplayString (".");
		getEvent (standardId, listener1, FCConstants.FC_LIST_EVT, "A", true);
		addDisplayString (".");
		getEvent (autoclearId, listener1, FCConstants.FC_LIST_EVT, "B", false);
		addDisplayString (".");
		getEvent (autoclearId, listener1, FCConstants.FC_LIST_EVT, "B", false);
		addDisplayString (".");
		getEvent (FCConstants.FC_NOTABLE_ID, listener1, FCConstants.FC_LISTDONE_EVT, null, false);
		addDisplayString (".");
		// listener2 must receive all six autoclear entries with values before its list-done event.
		// listener0 gets no initial reads: its first event must be the creation of A10.
		getEvent (autoclearId, listener2, FCConstants.FC_LIST_EVT, null, true);
		addDisplayString (".");
		getEvent (autoclearId, listener2, FCConstants.FC_LIST_EVT, null, true);
		addDisplayString (".");
		getEvent (autoclearId, listener2, FCConstants.FC_LIST_EVT, null, true);
		addDisplayString (".");
		getEvent (autoclearId, listener2, FCConstants.FC_LIST_EVT, null, true);
		addDisplayString (".");
		getEvent (autoclearId, listener2, FCConstants.FC_LIST_EVT, null, true);
		addDisplayString (".");
		getEvent (autoclearId, listener2, FCConstants.FC_LIST_EVT, null, true);
		addDisplayString (".");
		getEvent (FCConstants.FC_NOTABLE_ID, listener2, FCConstants.FC_LISTDONE_EVT, null, false);
		endDisplayString ();

		// Create, update and destroy entries and make sure that listeners get appropriate notifications.
		addDisplayString ("   Basic notifications: Creation... ");
	  	try
  		{
			// Each key matches some listener's prefix. A10 goes to listener0, B10 to listener1,
			// and B11 and B12 to listener0 on the standard table. listener2 is next read only for
			// removals, so it must not queue create, update or timer events.
			handle.put (autoclearId, "A10".getBytes(), "A10value".getBytes(), 0);
			handle.put (autoclearId, "B10".getBytes(), "B10value".getBytes(), 0);
			handle.put (standardId, "A11".getBytes(), "A11value".getBytes(), 0);
			handle.put (standardId, "B11".getBytes(), "B11value".getBytes(), 0);
			// The listener still receives a creation event with a value for B12. As in
			// runPutTests, an entry put with delay FC_NULL_DELAY is not kept: it is never removed
			// below, yet both tables must end with 0 entries.
			handle.put (standardId, "B12".getBytes(), "B12value".getBytes(), FCConstants.FC_NULL_DELAY);
  		}
  		catch (Exception exception)
  		{
  			exception.printStackTrace ();
  			fatal ("Unable to create entries (" + exception + ")");
  		}
		// Each listener is its own connection, so reads only need to keep the order within one
		// listener. For listener0 that is A10, then B11, then B12.
		getEvent (autoclearId, listener0, FCConstants.FC_CREATE_EVT, "A10", false);
		getEvent (autoclearId, listener1, FCConstants.FC_CREATE_EVT, "B10", false);
		getEvent (standardId, listener0, FCConstants.FC_CREATE_EVT, "B11", true);
		getEvent (standardId, listener0, FCConstants.FC_CREATE_EVT, "B12", true);
		getEvent (standardId, listener1, FCConstants.FC_CREATE_EVT, "A11", true);

		addDisplayString ("Update... ");
		try
	  	{
			// The updates rewrite the same values, and an update event is still expected for each
			// of them.
			handle.update (autoclearId, "A10".getBytes(), "A10value".getBytes(), 0, false);
			handle.update (autoclearId, "B10".getBytes(), "B10value".getBytes(), 0, false);
			handle.update (standardId, "A11".getBytes(), "A11value".getBytes(), 0, false);
			handle.update (standardId, "B11".getBytes(), "B11value".getBytes(), 0, false);
	  	}
	  	catch (Exception exception)
	  	{
	  		exception.printStackTrace ();
	  		fatal ("Unable to update entries (" + exception + ")");
	  	}
		getEvent (autoclearId, listener0, FCConstants.FC_UPDATE_EVT, "A10", false);
		getEvent (autoclearId, listener1, FCConstants.FC_UPDATE_EVT, "B10", false);
		getEvent (standardId, listener0, FCConstants.FC_UPDATE_EVT, "B11", true);
		getEvent (standardId, listener1, FCConstants.FC_UPDATE_EVT, "A11", true);

		addDisplayString ("Timer... ");
		try
	  	{
			// High bit set: the timer only expires, the entry is kept.
			handle.setTimer (autoclearId, "A10".getBytes(), 0x80000001);
			handle.setTimer (autoclearId, "B10".getBytes(), 0x80000002);
			handle.setTimer (standardId, "A11".getBytes(), 0x80000003);
			handle.setTimer (standardId, "B11".getBytes(), 0x80000004);
	  	}
	  	catch (Exception exception)
	  	{
	  		exception.printStackTrace ();
	  		fatal ("Unable to set entry timers (" + exception + ")");
	  	}
		// The timers run 1 to 4 seconds in the low bits. Per listener, expirations arrive in order
		// of duration: listener0 gets A10 then B11, listener1 gets B10 then A11.
		getEvent (autoclearId, listener0, FCConstants.FC_TIMER_EVT, "A10", false);
		addDisplayString (".");
		getEvent (autoclearId, listener1, FCConstants.FC_TIMER_EVT, "B10", false);
		addDisplayString (".");
		getEvent (standardId, listener1, FCConstants.FC_TIMER_EVT, "A11", true);
		addDisplayString (".");
		getEvent (standardId, listener0, FCConstants.FC_TIMER_EVT, "B11", true);
		addDisplayString (". ");

		addDisplayString ("Remove... ");
		try
	  	{
			// The timers only expired, so all four entries still exist and can be removed here.
			handle.remove (autoclearId, "A10".getBytes());
			handle.remove (autoclearId, "B10".getBytes());
			handle.remove (standardId, "A11".getBytes());
			handle.remove (standardId, "B11".getBytes());
	  	}
	  	catch (Exception exception)
	  	{
	  		exception.printStackTrace ();
	  		fatal ("Unable to remove entries (" + exception + ")");
	  	}
		// listener2 now gets removal events for A10 and B10 with values. This confirms it was
		// filtering out the earlier creates, updates and timers on these keys.
		getEvent (autoclearId, listener0, FCConstants.FC_REMOVE_EVT, "A10", false);
		getEvent (autoclearId, listener1, FCConstants.FC_REMOVE_EVT, "B10", false);
		getEvent (standardId, listener0, FCConstants.FC_REMOVE_EVT, "B11", true);
		getEvent (standardId, listener1, FCConstants.FC_REMOVE_EVT, "A11", true);
		getEvent (autoclearId, listener2, FCConstants.FC_REMOVE_EVT, "A10", true);
		getEvent (autoclearId, listener2, FCConstants.FC_REMOVE_EVT, "B10", true);
		endDisplayString ();

		// Test final removal: all listeners should get a removal notification.
		addDisplayString ("   Initial entries release: Releasing... ");
	  	try
  		{
			//Destroy all initial entries. Listeners should be notified.
			handle.remove (autoclearId, "A0".getBytes ());
			handle.remove (autoclearId, "B0".getBytes ());
			handle.remove (autoclearId, "B1".getBytes ());
			handle.remove (autoclearId, "C0".getBytes ());
			handle.remove (autoclearId, "C1".getBytes ());
			handle.remove (autoclearId, "C2".getBytes ());
			handle.remove (standardId, "A0".getBytes ());
			handle.remove (standardId, "A1".getBytes ());
			handle.remove (standardId, "A2".getBytes ());
			handle.remove (standardId, "B0".getBytes ());
			handle.remove (standardId, "B1".getBytes ());
			handle.remove (standardId, "C0".getBytes ());
	  	}
	  	catch (Exception exception)
	  	{
	  		exception.printStackTrace ();
	  		fatal ("Unable to remove entries (" + exception + ")");
	  	}

		addDisplayString ("Getting notifications... ");
		// The reads follow the removal order above for each listener. listener0 sees autoclear A0
		// without a value, then standard B0 and B1 with values.
		getEvent (autoclearId, listener0, FCConstants.FC_REMOVE_EVT, "A0", false);
		getEvent (standardId, listener0, FCConstants.FC_REMOVE_EVT, "B0", true);
		getEvent (standardId, listener0, FCConstants.FC_REMOVE_EVT, "B1", true);
		getEvent (autoclearId, listener1, FCConstants.FC_REMOVE_EVT, "B0", false);
		getEvent (autoclearId, listener1, FCConstants.FC_REMOVE_EVT, "B1", false);
		getEvent (standardId, listener1, FCConstants.FC_REMOVE_EVT, "A0", true);
		getEvent (standardId, listener1, FCConstants.FC_REMOVE_EVT, "A1", true);
		getEvent (standardId, listener1, FCConstants.FC_REMOVE_EVT, "A2", true);
		getEvent (autoclearId, listener2, FCConstants.FC_REMOVE_EVT, "A0", true);
		getEvent (autoclearId, listener2, FCConstants.FC_REMOVE_EVT, "B0", true);
		getEvent (autoclearId, listener2, FCConstants.FC_REMOVE_EVT, "B1", true);
		getEvent (autoclearId, listener2, FCConstants.FC_REMOVE_EVT, "C0", true);
		getEvent (autoclearId, listener2, FCConstants.FC_REMOVE_EVT, "C1", true);
		getEvent (autoclearId, listener2, FCConstants.FC_REMOVE_EVT, "C2", true);
		// The removals above plus the unkept B12 leave both tables empty.
		checkEntriesCount (autoclearId, null, 0);
		checkEntriesCount (standardId, null, 0);
		endDisplayString ();

		// Release listeners and check that all temporary clients disappeared
		addDisplayString ("   Releasing listeners... ");
		// The disconnects bring the client count back to the snapshot value before checkStats.
		listener0.disconnect ();
		listener1.disconnect ();
		listener2.disconnect ();
		
		// Make sure that all memory buffers were released
		checkStats ();
		endDisplayString ();
	}
	
	
	// Helper function to getEvent on listener handle
	private void getEvent (int dbId, FastCache listener, int expectedEvent, String pattern, boolean valueShouldBePresent)
	{
		FastCache.Entry	event = null;
		try
		{
			// If this throws, fatal exits, so event cannot still be null when it is dereferenced
			// below.
			event = listener.getEvent ();
		}
		catch (Exception exception)
		{
			exception.printStackTrace ();
			fatal ("getEvent failure (" + exception + ")");
		}
		if ( dbId != event.getTableId () )
			fatal ("Received event on table " + event.getTableId() + " while expecting table " + dbId);
		if ( expectedEvent != event.getEvent() )
			fatal ("Received event " + event.getEvent() + " while expecting event " + expectedEvent);
		// Presence of a value is checked before the key, so a wrong value setting is reported
		// ahead of a wrong key.
		if ( valueShouldBePresent )
		{
			if ( event.getValue() == null )
				fatal ("Did not get associated value while expecting it");
		}
		else
		{
			if ( event.getValue() != null )
				fatal ("Did get associated value while not expecting it");
		}
		
		// Make sure event data matches what we expect. Event 64 carries no key.
		String	key		= null;
		// List-done events carry no key, so key stays null. Callers must pass a null pattern with
		// FC_LISTDONE_EVT, or startsWith would be called on null.
		if ( expectedEvent != FCConstants.FC_LISTDONE_EVT )
		{
			if ( event.getKey() == null )
				fatal ("Event has no associated key");
			key	= new String (event.getKey ());
		}
		String value	= event.getValue() == null ? null : new String (event.getValue ());	
		if ( pattern != null )
			if ( key.startsWith (pattern) == false )
				fatal ("Retrieved event key (" + key + ") does not match expected pattern (" + pattern + ")");
		// The expected value is built from the received key. Key "A10" must carry "A10value", the
		// form used by createEntries and the puts above.
		if ( value != null )
			if ( value.equals (key + "value") == false )
				fatal ("Retrieved event value (" + value + ") does not match expected pattern (" + key + ")");
	}
	
	
	// Helper function to list entries from the database. The idea is to test
	// all possible cases to ensure that we retrieve exactly the desired entries
	// no matter how obviously strange the parameters could be...
	private void listEntries (int dbId, String pattern, int entriesToList, int listCount, boolean wantValues)
	{
		// Setup the list
		int	count = 0;
		try
	  	{
  			// listSetup returns how many entries match, and the list stays open on the shared
  			// handle until it is drained or cancelled.
  			count = handle.listSetup (dbId, (pattern == null ? null : pattern.getBytes()), wantValues);
  		}
  		catch (Exception exception)
  		{
  			exception.printStackTrace ();
  			fatal ("Unable to setup list (" + exception + ")");
  		}
		
		// Make sure listSetup knows about the expected number of entries
		if ( count != entriesToList )
			fatal ("Retrieved " + count + " entries, expected " + entriesToList);
		
		// We can now list all entries
		while ( count != 0 )
		{
			// Use listCount entries for each call to listEntries, while
			// keeping track of the expected number of entries remaining.
  			// Make sure returned number of entries matches what is expected.
			Vector	entries	= null;
			try
			{
				entries = handle.listEntries (listCount);
			}
			catch (Exception exception)
			{
				exception.printStackTrace ();
				fatal ("Unable to list entries (" + exception + ")");
			}
  			// An empty batch while count is still positive would make the loop spin forever, so it
  			// is a failure.
  			if ( (entries == null) || (entries.size() == 0) )
  				fatal ("listEntries returned 0 entries");
			if ( (listCount != 0) && (entries.size() > listCount) )
				fatal ("listEntries returned " + entries.size() + " entries, only " + listCount + " requested");
			// With listCount 0 the batch must hold everything left. A listCount above the
			// remainder must return exactly the remainder, and any other batch must be exactly
			// listCount. For 35 entries in batches of 10, that gives 10, 10, 10 and then 5.
			if ( listCount == 0 )
			{
				if ( entries.size () != count )
  					fatal ("listEntries did not return all entries at once as requested");
			}
			else if ( listCount > count )
			{
				if ( entries.size() != count )
					fatal ("listEntries did not return all entries left in last call");
			}
			else if ( entries.size() != listCount )
  				fatal ("listEntries did not return expected number of entries");
			// nextCount is the number of entries left after this batch. Every entry in the batch
			// must report it: the first batch of 10 out of 35 reports 25 on each entry.
			int	nextCount = count - entries.size ();
			
			// Now check each entry of the vector
			for ( int loop = 0; loop < entries.size (); loop++ )
			{
				FastCache.Entry	entry = (FastCache.Entry)entries.elementAt (loop);
				if ( wantValues && (entry.getValue () == null) )
					fatal ("Requested values and did not get them");
				else if ( (wantValues == false) && (entry.getValue () != null) )
					fatal ("Did not request values and did get them");
				// Keys are turned into strings so the prefix and value checks can compare them
				// with the patterns used when the entries were created.
				String	key = new String (entry.getKey ());
				if ( pattern != null )
				{
					if ( key.startsWith (pattern) == false )
						fatal ("Retrieve key (" + key + ") does not start with requested pattern (" + pattern + ")");
				}
				// The value is only built when values were requested. An unrequested value has
				// already been rejected just above.
				String value = wantValues ? new String (entry.getValue ()) : null;
				if ( (value != null) && (value.equals (key + "value") == false) )
					fatal ("Retrieve key (" + key + ") has unexpected value (" + value + " instead of " + key + "value" + ")");
				
				// Make sure that the number of remaining entries is correct
				if ( entry.getEntriesLeft () != nextCount )
					fatal ("Reported entries left (" + entry.getEntriesLeft() + " does not match expected value (" + nextCount + ")");
			}
			
			// We're almost done for this iteration. Update next expected number of
			// entries left.
			count -= entries.size();
		}
		
		// Make sure our sanity...
		try
		{
			// When listSetup matched nothing, no list is open and the call must fail with -11. A
			// drained list must give no more entries.
			if ( (handle.listEntries (listCount).size () != 0) || (entriesToList == 0) )
				fatal ("Was able to list entries after retrieving entire list");
		}
		catch (FastCacheException exception)
		{
			// FC_NOLIST is the accepted outcome once the list is drained or was never opened. Any
			// other code fails.
			if ( exception.getCode() != FCConstants.FC_NOLIST )
			{
				exception.printStackTrace ();
  				fatal ("Unexpected error (" + exception + ")");
			}
		}
	}
	
	
	// Create a list of entries in the database.
	private void createEntries (int dbId, String msg, int numEntries)
		{
			for ( int loop = 0; loop < numEntries; loop++ )
			{
				String	entryName = msg + loop;
				try
				{
		  			handle.put (dbId,  entryName.getBytes(), (entryName + "value").getBytes(), 0);
				}
				catch (Exception exception)
				{
					exception.printStackTrace ();
	  				fatal ("Unable to create entry (" + exception + ")");
				}
			}
		}
	
	
	// Thread different means of accessing the database concurrently.
	private void runMultithreadTests (int dbId, int numThreads, int entriesByThread, boolean usePut)
		{
			addDisplayString ("   1 handle, " + numThreads + " threads, " + entriesByThread + " entries/thread: ");
			
			// Run test in parallel threads.
			activeThreads	= 0;
			// Each thread makes five passes over its entries: create, verify, update, verify and
			// remove. It decrements loopsToRun once per entry per pass, so 10 threads of 500
			// entries start from 25000.
			loopsToRun		= numThreads * entriesByThread * 5;
			// The loop count is scaled by 1000 in long arithmetic, so dividing by elapsed
			// milliseconds gives operations per second. 25000 loops in 5000 ms gives 25,000,000 /
			// 5000 = 5000.
			long	totalLoops = (long)loopsToRun * (long)1000;
			for ( int loop = 0; loop < numThreads; loop++ )
			{
				(new TestThread (loop + 1, dbId, true, usePut, numThreads, entriesByThread)).start ();
			}
			// The start time is taken only after at least one thread has registered, so startup
			// time is excluded from the rate.
			while ( activeThreads == 0 )
				sleep (50);
			long	start = (new Date()).getTime ();
			addDisplayString ("Running... ");
			// Every 100 ms the remaining loop count is redrawn in place, until the last thread has
			// decremented activeThreads.
			while ( activeThreads != 0 )
			{
				putLoopCount ();
				sleep (100);
			}
			putLoopCount ();
			long	end = (new Date()).getTime ();
			long	time = end - start;
			long	tps = totalLoops / time;
			addDisplayString (tps + "tps");
			// Each thread removed its own entries before leaving, so stats and the zero count can
			// be checked as soon as activeThreads reaches 0.
			checkStats ();
			checkEntriesCount (dbId, null, 0);
			endDisplayString ();
			
			// In this phase each thread opens and later disconnects its own connection. The client
			// count returns to the snapshot only after every thread finished.
			addDisplayString ("   " + numThreads + " handles, " + numThreads + " threads, " + entriesByThread + " entries/thread: ");
			
			// Run test in parallel threads.
			activeThreads	= 0;
			// loopsToRun must be reset before the threads start, because their startup wait
			// compares it with the full starting count.
			loopsToRun		= numThreads * entriesByThread * 5;
			for ( int loop = 0; loop < numThreads; loop++ )
			{
				(new TestThread (loop + 1, dbId, false, usePut, numThreads, entriesByThread)).start ();
			}
			while ( activeThreads == 0 )
				sleep (100);
			start = (new Date()).getTime ();
			addDisplayString ("Running... ");
			while ( activeThreads != 0 )
			{
				putLoopCount ();
				sleep (100);
			}
			putLoopCount ();
			end = (new Date()).getTime ();
			time = end - start;
			tps = totalLoops / time;
			addDisplayString (tps + "tps");
			checkStats ();
			checkEntriesCount (dbId, null, 0);
			endDisplayString ();
		}
	
	
	// Timer tests
	private void runTimerTests (boolean newFormat)
		{
			// Retrieve number of current clients. Threads should add 1 client while
			// running, but we should be back to the same number once they are done.
			int	numClients = 0;
			// The client count is taken before the ListenThread opens its own connection. It is
			// used at the end to wait until that connection is gone.
			try
			{
				FastCache.Stats	stats = handle.getStats ();
				numClients	= stats.getClients ();
			}
			catch (Exception exception)
			{
				exception.printStackTrace ();
	  			fatal ("Unable to retrieve number of clients (" + exception + ")");
			}
			
			// Formatter for displayed times
			SimpleDateFormat	dateFormat = new SimpleDateFormat ("HH:mm:ss");
			
			// Handle both duration and absolute time expirations.
			// First a timer that only expires, with no listener yet.
			addDisplayString ("   Timer without listener... ");
			try
	  		{
				// In the object format, the fourth argument is false in every expire-only case
				// here and true in every removal case. In the integer format, the set high bit in
				// 0x80000004 marks expire-only.
				if ( newFormat )
					handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (2, false, 1, false, true));
				else
  					handle.put (standardId, "A".getBytes(), null, 0x80000004);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
  			// The entry exists, and nine seconds later it is still there because the timer only
  			// expires. The test then expects a timer event to reach the listener started
  			// afterwards.
  			checkEntriesCount (standardId, null, 1);
  			for ( int loop = 0; loop < 9; loop++ )
  			{
  				addDisplayString (".");
  				sleep (1000);
  			}
  			checkEntriesCount (standardId, null, 1);
  			checkEntriesCount (standardId, null, 1);
  			
  			// Now create a thread to wait for events
  			ListenThread	listener = new ListenThread ();
  			listener.start ();
  			// ListenThread.run sets receivedEvent from -1 to 0 once it is running, and only then
  			// are events awaited.
  			while ( receivedEvent < 0 )
  				sleep (100);
			addDisplayString (" Getting event... ");
  			getTimerEvent (FCConstants.FC_TIMER_EVT, 2);
			checkEntriesCount (standardId, null, 1);
			addDisplayString (" Destroying... ");
			try
	  		{
  				handle.remove (standardId, "A".getBytes());
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to destroy entry (" + exception + ")");
  			}
  			// Removing the entry must produce a single removal event on the listener.
  			getTimerEvent (FCConstants.FC_REMOVE_EVT, 2);
			checkEntriesCount (standardId, null, 0);
			endDisplayString ();
  			
			// Entry removal: now try 4 seconds duration.
			addDisplayString ("   Entry removal in 4 seconds... ");
			try
	  		{
	  			if ( newFormat )
	  				handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (4, false, 1, true, true));
  				else
	  				handle.put (standardId, "A".getBytes(), null, 4);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
  			try
  			{
  				// In the integer format, getTimer returns a long whose low 32 bits are the
  				// duration. Masking with 0xffffffffL reads that part as unsigned.
  				int	duration = newFormat ? handle.getTimerObject (standardId, "A".getBytes()).getDuration () :
								(int)handle.getTimer (standardId, "A".getBytes());
  				if ( (duration & 0xffffffffL) != 4 )
  					fatal ("Timer duration (" + (duration & 0xffffffffL) + ") does not match requested one (4)");
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to retrieve entry timer duration (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			// The four-second removal is expected between 2 and 7 one-second polls after this
  			// call.
  			getTimerEvent (FCConstants.FC_REMOVE_EVT, 4);
  			checkEntriesCount (standardId, null, 0);
			endDisplayString ();
			
			// Now try 8 seconds duration.
			addDisplayString ("   Entry removal in 8 seconds... ");
			try
	  		{
	  			if ( newFormat )
	  				handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (8, false, 1, true, true));
  				else
	  				handle.put (standardId, "A".getBytes(), null, 8);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			try
  			{
  				// After sleeping 4 of the 8 seconds, the time left may be 3, 4 or 5, which allows
  				// for one second of drift either way.
  				for ( int loop = 0; loop < 4; loop++ )
  				{
  					addDisplayString (".");
  					sleep (1000);
  				}
  				addDisplayString (" Checking duration... ");
  				int		durationLeft;
  				int		duration;
  				if ( newFormat )
  				{
  					FastCacheTimer		newTimer = handle.getTimerObject (standardId, "A".getBytes());
  					duration	= newTimer.getDuration ();
  					durationLeft= newTimer.getTimeLeft ();
  				}
  				else
  				{
  					// In the integer format, the high 32 bits of the returned long hold the time
  					// left and the low 32 bits hold the duration.
  					long			timer = handle.getTimer (standardId, "A".getBytes());
  					duration	= (int)timer;
  					durationLeft= (int)(timer >> 32);
  				}
  				if ( duration != 8 )
  					fatal ("Retrieved duration = " + duration + ", expected 8");
  				if ( (durationLeft != 3) && (durationLeft != 4) && (durationLeft != 5) )
  					fatal ("Duration left after 4 seconds is " + durationLeft + ", expected 4");
  				addDisplayString ("Ok ");
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to retrieve timer duration (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			// About four seconds remain of the eight, so removal is awaited with a duration of 4.
  			getTimerEvent (FCConstants.FC_REMOVE_EVT, 4);
  			checkEntriesCount (standardId, null, 0);
			endDisplayString ();
			
			// Restart an entry by update... first with a new timer, then with the same
			// timer.
			addDisplayString ("   Entry removal in 4 seconds... ");
			try
	  		{
	  			if ( newFormat )
	  				handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (4, false, 1, true, true));
  				else
	  				handle.put (standardId, "A".getBytes(), null, 4);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			for ( int loop = 0; loop < 2; loop++ )
  			{
  				addDisplayString (".");
  				sleep (1000);
  			}
  			// Two seconds into a four-second timer, an update with an 8-second timer must restart
  			// the countdown. Removal is then expected 8 seconds after the update, not at the
  			// original 4.
  			addDisplayString (" Updating entry, 8 seconds... ");
			try
	  		{
	  			if ( newFormat )
	  				handle.update (standardId, "A".getBytes(), null, new FastCacheTimer (8, false, 1, true, true), false);
  				else
	  				handle.update (standardId, "A".getBytes(), null, 8, false);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to update entry (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			getTimerEvent (FCConstants.FC_REMOVE_EVT, 8);
  			checkEntriesCount (standardId, null, 0);
			endDisplayString ();
			
			if ( newFormat )
			{
				addDisplayString ("   Entry removal in 4 seconds... ");
				try
		  		{
		  			handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (4, false, 1, true, true));
  				}
  				catch (Exception exception)
  				{
  					exception.printStackTrace ();
  					fatal ("Unable to create entry (" + exception + ")");
  				}
  				checkEntriesCount (standardId, null, 1);
  				for ( int loop = 0; loop < 2; loop++ )
  				{
  					addDisplayString (".");
  					sleep (1000);
  				}
  				addDisplayString (" Updating entry, same timer... ");
				try
		  		{
		  			// A FastCacheTimer with no arguments keeps the existing timer. With a restart
		  			// flag of true, the 4 seconds start again from the update.
		  			handle.update (standardId, "A".getBytes(), null, new FastCacheTimer (), false);
  				}
  				catch (Exception exception)
  				{
  					exception.printStackTrace ();
  					fatal ("Unable to update entry (" + exception + ")");
  				}
  				checkEntriesCount (standardId, null, 1);
  				getTimerEvent (FCConstants.FC_REMOVE_EVT, 4);
  				checkEntriesCount (standardId, null, 0);
				endDisplayString ();

				addDisplayString ("   Entry removal in 8 seconds... ");
				try
		  		{
	  				// The fifth argument is false here. The update after 4 seconds must not
	  				// restart the timer, so removal comes about 4 seconds later, at the original
	  				// 8-second mark.
	  				handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (8, false, 1, true, false));
  				}
  				catch (Exception exception)
  				{
  					exception.printStackTrace ();
  					fatal ("Unable to create entry (" + exception + ")");
  				}
  				checkEntriesCount (standardId, null, 1);
  				for ( int loop = 0; loop < 4; loop++ )
  				{
  					addDisplayString (".");
  					sleep (1000);
  				}
  				addDisplayString (" Updating, same timer, no restart... ");
				try
		  		{
		  			handle.update (standardId, "A".getBytes(), null, new FastCacheTimer (), false);
  				}
  				catch (Exception exception)
  				{
  					exception.printStackTrace ();
  					fatal ("Unable to update entry (" + exception + ")");
  				}
  				checkEntriesCount (standardId, null, 1);
  				getTimerEvent (FCConstants.FC_REMOVE_EVT, 4);
  				checkEntriesCount (standardId, null, 0);
				endDisplayString ();
			}
			
			// Now do the same but with absolute times...
			// Start by trying a time situated 4 seconds later.
			Calendar	calendar = Calendar.getInstance ();
			calendar.add (Calendar.SECOND, 4);
			// Absolute times are whole seconds since the epoch. In the object format they are
			// marked with the second argument true; in the integer format the value is passed as
			// is.
			int		time = (int)(calendar.getTime().getTime () / 1000);
			addDisplayString ("   Entry removal at " + dateFormat.format (calendar.getTime()) + "... ");
			try
	  		{
	  			if ( newFormat )
	  				handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (time, true, 1, true, true));
  				else
	  				handle.put (standardId, "A".getBytes(), null, time);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			// The removal at the absolute time is expected about 4 seconds later, the same window
  			// as the duration case.
  			getTimerEvent (FCConstants.FC_REMOVE_EVT, 4);
  			checkEntriesCount (standardId, null, 0);
			endDisplayString ();
			
			// Now try a time situated 8 seconds later.
			calendar = Calendar.getInstance ();
			calendar.add (Calendar.SECOND, 8);
			time = (int)(calendar.getTime().getTime () / 1000);
			addDisplayString ("   Entry removal at " + dateFormat.format (calendar.getTime()) + "... ");
			try
	  		{
	  			if ( newFormat )
	  				handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (time, true, 1, true, true));
  				else
	  				handle.put (standardId, "A".getBytes(), null, time);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			getTimerEvent (FCConstants.FC_REMOVE_EVT, 8);
  			checkEntriesCount (standardId, null, 0);
			endDisplayString ();
			
			// Explicit timer expiration...
			addDisplayString ("   Timer expiration in 4 seconds... ");
			try
	  		{
  				if ( newFormat )
					handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (4, false, 1, false, true));
  				else
	  				handle.put (standardId, "A".getBytes(), null, 0x80000004);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to create entry (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			getTimerEvent (FCConstants.FC_TIMER_EVT, 4);
  			// After an expire-only event the entry must still exist. The following cases reuse "A"
  			// through setTimer.
  			checkEntriesCount (standardId, null, 1);
			endDisplayString ();
			
			addDisplayString ("   Timer expiration in 8 seconds... ");
			try
	  		{
  				if ( newFormat )
					handle.setTimer (standardId, "A".getBytes(), new FastCacheTimer (8, false, 1, false, true));
  				else
	  				handle.setTimer (standardId, "A".getBytes(), 0x80000008);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to set entry timer (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			getTimerEvent (FCConstants.FC_TIMER_EVT, 8);
  			checkEntriesCount (standardId, null, 1);
			endDisplayString ();
			
			// Now try a time situated 4 seconds later.
			calendar = Calendar.getInstance ();
			calendar.add (Calendar.SECOND, 4);
			time = (int)(calendar.getTime().getTime () / 1000);
			addDisplayString ("   Timer expiration at " + dateFormat.format (calendar.getTime()) + "... ");
			try
	  		{
  				// In the integer format, ORing the absolute time with 0x80000000 marks it as
  				// expire-only, in the same way as the duration values.
  				if ( newFormat )
					handle.setTimer (standardId, "A".getBytes(), new FastCacheTimer (time, true, 1, false, true));
  				else
	  				handle.setTimer (standardId, "A".getBytes(), time | 0x80000000);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to set entry timer (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			getTimerEvent (FCConstants.FC_TIMER_EVT, 4);
  			checkEntriesCount (standardId, null, 1);
			endDisplayString ();
			
			// Now try a time situated 8 seconds later.
			calendar = Calendar.getInstance ();
			calendar.add (Calendar.SECOND, 8);
			time = (int)(calendar.getTime().getTime () / 1000);
			addDisplayString ("   Timer expiration at " + dateFormat.format (calendar.getTime()) + "... ");
			try
	  		{
  				if ( newFormat )
					handle.setTimer (standardId, "A".getBytes(), new FastCacheTimer (time, true, 1, false, true));
	  			else
  					handle.setTimer (standardId, "A".getBytes(), time | 0x80000000);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to set entry timer (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			getTimerEvent (FCConstants.FC_TIMER_EVT, 8);
  			checkEntriesCount (standardId, null, 1);
			endDisplayString ();
			
			// Entry removal timer, then overwritten by a longer one
			addDisplayString ("   Entry removal in 4 seconds... ");
			try
	  		{
	  			if ( newFormat )
	  				handle.setTimer (standardId, "A".getBytes(), new FastCacheTimer (4, false, 1, true, true));
  				else
	  				handle.setTimer (standardId, "A".getBytes(), 4);
	  		}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to set entry timer (" + exception + ")");
  			}
  			// Two seconds into a four-second removal timer, an 8-second one replaces it. The first
  			// timer must not fire, and removal comes about 8 seconds after the overwrite.
  			for ( int loop = 0; loop < 2; loop++ )
  			{
  				sleep (1000);
  				addDisplayString (".");
  			}
			addDisplayString (" Overwrite for 8 seconds... ");
			try
	  		{
	  			if ( newFormat )
	  				handle.setTimer (standardId, "A".getBytes(), new FastCacheTimer (8, false, 1, true, true));
  				else
	  				handle.setTimer (standardId, "A".getBytes(), 8);
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("Unable to set entry timer (" + exception + ")");
  			}
  			checkEntriesCount (standardId, null, 1);
  			getTimerEvent (FCConstants.FC_REMOVE_EVT, 8);
  			checkEntriesCount (standardId, null, 0);
			endDisplayString ();
			
			if ( newFormat )
			{
				int loop;
				// Iterated timers
				addDisplayString ("   Entry removal at third expiration... ");
				try
		  		{
	  				// A third argument of 3 gives three four-second runs: two timer events first,
	  				// then removal at the third.
	  				handle.put (standardId, "A".getBytes(), null, new FastCacheTimer (4, false, 3, true, true));
  				}
  				catch (Exception exception)
  				{
  					exception.printStackTrace ();
  					fatal ("Unable to create entry (" + exception + ")");
  				}
  				checkEntriesCount (standardId, null, 1);
  				for ( loop = 0; loop < 2; loop++ )				// Wait 8 seconds for two iterations
  				{
    				getTimerEvent (FCConstants.FC_TIMER_EVT, 4);
					addDisplayString (" ");
  				}
  				getTimerEvent (FCConstants.FC_REMOVE_EVT, 4);
  				checkEntriesCount (standardId, null, 0);
				endDisplayString ();
			}
			
  			// Test is done, release listener
  			addDisplayString ("   Releasing listener... ");
  			// stopRunning disconnects the listen handle, which makes the pending getEvent fail so
  			// that the thread's loop ends.
  			listener.stopRunning ();
  			
  			// Wait for listener thread to be gone
			int		loop;
  			// Polls up to 10 times, every 500 ms, until the client count is back to its earlier
  			// value. Errors from getStats are ignored and retried. A loop value of 10 means the
  			// count never matched.
  			for ( loop = 0; loop < 10; loop++ )
  			{
  				sleep (500);
  				try
  				{
					FastCache.Stats	stats = handle.getStats ();
					if ( stats.getClients () == numClients )
						break;
  				}
  				catch (Exception exception)
  				{
  				}
  				addDisplayString (".");
  			}
  			if ( loop == 10 )
  				fatal ("Listener clients still present...");
			// Both tables are checked, since a timer or listener fault could leave an entry on
			// either.
			checkStats ();
  			checkEntriesCount (autoclearId, null, 0);
  			checkEntriesCount (standardId, null, 0);
			endDisplayString ();
  		}
	
	
	// Event last received by the listen thread: -1 before it starts, 0 when none is pending.
	private volatile int		receivedEvent = -1;
	// Waits for the listen thread to receive an event, sleeping one second at a time,
	// then checks the received event and when it arrived.
	private void getTimerEvent (int expectedEvent, int duration)
		{
			// Sleeps one second per poll for up to duration + 3 polls. For duration 4, an event
			// seen at loop 0 (after 1 s) or 1 is too early, and one seen at loop 2 to 6 passes.
			boolean	eventReceived = false;
			int		loop;
			
			// Compute maximum number of seconds to sleep for. This is our duration, plus 3 seconds
			// to avoid timing problems.
			for ( loop = 0; loop < duration + 3; loop++ )
			{
				addDisplayString (".");
				sleep (1000);
				
				// Check if event was received
				if ( receivedEvent != 0 )
				{
					if ( receivedEvent != expectedEvent )
						fatal ("Unexpected event (" + receivedEvent + ") received. Expected " + expectedEvent);
					eventReceived = true;
					// Resetting to 0 lets the next call detect a new event, and keeps the listen
					// thread from treating the next event as one too many.
					receivedEvent = 0;
					break;
				}
			}
			
			// Make sure that:
			// 1. event was received
			// 2. it was received at the expected time: the loop has not returned immediately.
			if ( eventReceived == false )
				fatal ("Did not receive expected event");
			// loop counts the polls completed before the event was seen. A value below duration -
			// 2 means the event came more than about two seconds early.
			if ( loop < duration - 2 )	// 2 seconds tolerance
				fatal ("Event occurred too early");
		}
	
	
	// Count number of entries in table and make sure it matches what we expect.
	private void checkEntriesCount (int dbId, byte[] keyPattern, int expectedEntries)
		{
			try
			{
				// A null keyPattern counts every entry in the table. Every caller in this class
				// passes null.
				int	entriesFound = handle.countPatternKeys (dbId, keyPattern);
				if ( entriesFound != expectedEntries )
					fatal ("checkEntriesCount: Found " + entriesFound + " matching entries, " +
	  					"expected " + expectedEntries + " entries");
  			}
  			catch (Exception exception)
  			{
  				exception.printStackTrace ();
  				fatal ("checkEntriesCount: Unable to count entries (" + exception + ")");
  			}
		}
	
	
	// Dump database statistics.
	private void dumpStats (String msg, FastCache.Stats stats)
		{
			// Used only when checkStats finds a mismatch, to print the expected and current counts
			// one under the other.
			System.out.println (msg);
			System.out.println ("      Number of clients: " + stats.getClients ());
			System.out.println ("      Number of entries: " + stats.getEntries ());
			System.out.println ("      Allocated buffers: " + stats.getBuffers ());
			System.out.println ("      Allocated bytes:   " + stats.getBytes ());
		}
	
	
	// Make sure that the number of clients, buffer and entries matches what we expect.
	// This is useful to check the database memory for leaks during the different operations.
	// Wait a bit to be sure that the release of internal buffers does not interfere with
	// the comparison.
	private void checkStats ()
		{
			// The half-second pause lets the database finish releasing buffers from the previous
			// operation. Without it, a check right after a remove or disconnect could catch a
			// transient count.
			sleep (500);		// split seconds
			try
			{
				FastCache.Stats	stats = handle.getStats ();
				// Only clients, entries and buffers must match the snapshot. Allocated bytes are
				// printed by dumpStats but not compared.
				if ( (stats.getClients () != initialStats.getClients ()) ||
					 (stats.getEntries () != initialStats.getEntries ()) ||
					 (stats.getBuffers () != initialStats.getBuffers ()) )
				{
					System.out.println ("\ncheckStats: Statistics do not match expected ones");
					dumpStats ("   Expected:", initialStats);
					dumpStats ("   Current:", stats);
					System.exit (1);
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace ();
  				fatal ("checkStats: Unable to retrieve current statistics (" + exception + ")");
			}
		}
	
	
	// Fatal error message method. Display problem and exit.
	private void fatal (String msg)
		{
			// Every failure path restores the backup timer saved by main, when it was positive,
			// before printing the message. Worker and listener threads call it too, and
			// System.exit ends the whole process.
			try
			{
				if ( backupTimer > 0 )
					handle.backupTimer (true, backupTimer);
			}
			catch (Exception exception)
			{
				System.out.println ("\n\nWarning: unable to restore database backup timer");
			}
			System.out.println ("\n\nTest failure:");
			System.out.println ("   " + msg);
			System.exit (1);
		}
	
	
	// Sleep for the specified amount of milliseconds
	private void sleep (long millis)
		{
			try
			{
				// Interruptions are ignored, so a sleep may end early without any notice to the
				// caller.
				Thread.sleep (millis);
			}
			catch (Exception exception)
			{
			}
		}
	
	
	// Display methods to save and restore cursor position
	private int			location, lastLocation;
	/**
	 * location is the column reached by the text on the current line. lastLocation also counts the
	 * loop counter digits printed after it, so setting both here keeps an existing counter on the
	 * line.
	 */
	private void addDisplayString (String msg)
		{
			lastLocation	= location += msg.length();
			System.out.print (msg);
		}
	private void putLoopCount ()
		{
			// Erases the previous counter with backspaces, spaces, then backspaces. With location
			// 40 and "25000" shown, lastLocation is 45 and five characters are erased.
			if ( lastLocation != location )
			{
				for ( int loop = 0; loop < lastLocation - location; loop++ )
					System.out.print ('\b');
				for ( int loop = 0; loop < lastLocation - location; loop++ )
					System.out.print (' ');
				for ( int loop = 0; loop < lastLocation - location; loop++ )
					System.out.print ('\b');
			}
			lastLocation	= location;
			// loopsToRun is read once because worker threads keep changing it. At 0 nothing is
			// printed, so the final redraw leaves the line clean before the rate.
			int		msg = loopsToRun;
			if ( msg != 0 )
			{
				String	msgString	= Integer.toString (msg);
				System.out.print (msgString);
				lastLocation	= location + msgString.length ();
			}
		}
	/**
	 * Pads with spaces from the current column up to LINE_SIZE, then prints "[OK]". A line already
	 * at or past 80 columns gets no padding, and both columns reset for the next line.
	 */
	private void endDisplayString ()
		{
			// Pads up to column LINE_SIZE so that "[OK]" lines up.
			for ( int loop = location; loop < LINE_SIZE; loop++ )
				System.out.print (" ");
			System.out.println ("[OK]");
			location	= 0;
			lastLocation= 0;
		}
	
	
	/**
	 * Private classes: helper class for multithread test.
	 */
	private class TestThread extends Thread
		{
			/**
			 * numThreads and numEntries repeat the values the launcher used to compute loopsToRun,
			 * so each thread can spot when that count first changes.
			 */
			private int		threadNumber, tableId, numEntries, numThreads;
			private boolean	usePut, releaseHandle;
			private FastCache	myHandle;
			
			/**
			 * The constructor runs on the launching thread. A failure to open a private handle
			 * therefore exits before any thread starts.
			 */
			TestThread (int threadNumber, int dbId, boolean useGlobalHandle, boolean usePut, int numThreads, int entriesByThread)
				{
					this.threadNumber	= threadNumber;
					this.usePut			= usePut;
					this.tableId		= dbId;
					this.numThreads		= numThreads;
					this.numEntries		= entriesByThread;
					if ( useGlobalHandle )
					{
						// In the shared-handle phase, every thread issues its calls concurrently
						// on the single static connection.
						myHandle = handle;
						releaseHandle	= false;
					}
					else
					{
						try
						{
							myHandle = new FastCache ("CoreTest");
							releaseHandle	= true;
						}
						catch (Exception exception)
						{
							exception.printStackTrace ();
							fatal ("Unable to get new database handle (" + exception + ")");
						}
					}
				}
			
			public void run ()
				{
					// The shared handle serves as the common lock for activeThreads and
					// loopsToRun. The fields are volatile, but ++ and -- on them are not atomic
					// without it.
					synchronized (handle)
					{
						activeThreads++;
					}
					
					// Wait for all threads to be started. Once one has begun its work, all were.
					while ( (activeThreads != numThreads) && (loopsToRun == numThreads * numEntries * 5) )
					{
						// The loop ends once every thread has registered, or once loopsToRun has
						// dropped below its starting value, which shows another thread already
						// passed this point.
						try { sleep (50); } catch (Exception e) {}
					}
					
					// Create our entries
					Vector	keys = new Vector ();
					try
		  			{
						// Keys include the thread number, so threads never collide. Thread 3,
						// entry 7 uses "THREAD 3 KEY 7" with value "THREAD 3 ENTRY VALUE 7".
						int value = 0;
						while ( value < numEntries )
						{
							byte[]	valueString = ("THREAD " + threadNumber + " ENTRY VALUE " + value).getBytes ();
							if ( usePut )
	  						{
								byte[]	keyString = ("THREAD " + threadNumber + " KEY " + value).getBytes ();
		  						myHandle.put (tableId, keyString, valueString, null);
								keys.add (keyString);
							}
							else
							{
  								// All threads share the "KEY " pattern. The later value checks
  								// fail if two threads were ever handed the same generated key.
  								byte[]	key	= myHandle.getKey (tableId, "KEY ", 12, valueString, null);
								keys.add (key);
							}
							synchronized (handle)
							{
								loopsToRun--;
								value++;
							}
						}
		  			}
		  			catch (Exception exception)
		  			{
		  				exception.printStackTrace ();
		  				fatal ("Thread " + threadNumber + ": Unable to create entry (" + exception + ")");
		  			}
					
					// Verify that all entries were created correctly
					try
		  			{
						int value = 0;
						while ( value < numEntries )
						{
							// keys holds this thread's keys in creation order, so index value maps
							// back to the value string built from the same number.
							byte[]	valueBytes	= myHandle.get (tableId, (byte[])keys.elementAt (value));
							String	retrievedValue	= new String (valueBytes);
							if ( retrievedValue.equals ("THREAD " + threadNumber + " ENTRY VALUE " + value) == false )
							{
								System.out.println ("KEY: " + new String ((byte[])keys.elementAt (value)));
								System.out.println ("Expected value: " + "THREAD " + threadNumber + " ENTRY VALUE " + value);
								System.out.println ("Retrieved value: " + retrievedValue);
								fatal ("Thread " + threadNumber + ": Entry value does not match created value");
							}
							synchronized (handle)
							{
								loopsToRun--;
								value++;
							}
						}
		  			}
		  			catch (Exception exception)
		  			{
		  				exception.printStackTrace ();
		  				fatal ("Thread " + threadNumber + ": Unable to retrieve entry (" + exception + ")");
		  			}
					
					// And now modify their value...
					try
					{
						int value = 0;
						while ( value < numEntries )
						{
							byte[]	valueString	= ("THREAD " + threadNumber + " UPDATED ENTRY VALUE " + value).getBytes ();
	  						// The update uses the stored keys and passes false, so a key that
	  						// vanished fails here instead of being re-created.
	  						myHandle.update (tableId, (byte[])keys.elementAt (value), valueString, null, false);
							synchronized (handle)
							{
								loopsToRun--;
								value++;
							}
						}
		  			}
		  			catch (Exception exception)
		  			{
		  				exception.printStackTrace ();
		  				fatal ("Thread " + threadNumber + ": Unable to retrieve entry (" + exception + ")");
		  			}
					
					// Make sure they have been updated...
					try
					{
						int value = 0;
						while ( value < numEntries )
						{
							String	valueBytes	= new String (myHandle.get (tableId, (byte[])keys.elementAt (value)));
							if ( valueBytes.equals ("THREAD " + threadNumber + " UPDATED ENTRY VALUE " + value) == false )
								fatal ("Thread " + threadNumber + ": Entry value does not match created value");
							synchronized (handle)
							{
								loopsToRun--;
								value++;
							}
						}
		  			}
		  			catch (Exception exception)
		  			{
		  				exception.printStackTrace ();
		  				fatal ("Thread " + threadNumber + ": Unable to retrieve entry (" + exception + ")");
		  			}
					
					// And destroy them!
					try
		  			{
						int value = 0;
						while ( value < numEntries )
						{
		  					// Removing every key is what lets the launcher require a zero count
		  					// and unchanged stats after the phase.
		  					myHandle.remove (tableId, (byte[])keys.elementAt (value));
							synchronized (handle)
							{
								loopsToRun--;
								value++;
							}
						}
		  			}
		  			catch (Exception exception)
	  				{
	  					exception.printStackTrace ();
  						fatal ("Thread " + threadNumber + ": Unable to destroy entry (" + exception + ")");
					}
					
					// Release handle if needed
					if ( releaseHandle )
						myHandle.disconnect ();
					
					// Mark thread as being inactive
					synchronized (handle)
					{
						// This decrement comes last, after removal and disconnect, so when the
						// launcher sees 0 every entry and private connection has already been
						// released.
						activeThreads--;
					}
				}
		}
	
	
	/**
	 * Private classes: helper class for tests.
	 */
	private class ListenThread extends Thread
	{
		/**
		 * A connection separate from the shared handle, so waiting for events does not hold up the
		 * test's own calls.
		 */
		private FastCache	listenHandle;
		
		/**
		 * The listener is set up and activated in the constructor, on the caller's thread, before
		 * start is called.
		 */
		ListenThread ()
			{
				try
				{
					listenHandle	= new FastCache ("CoreTest");
				}
				catch (Exception exception)
				{
					exception.printStackTrace ();
					fatal ("Unable to get listener handler (" + exception + ")");
				}
				
				// Activate a listener on the standard table with event flags 20
				// (timer expirations and removals).
				try
	  			{
	  				// Listens to removal and timer events on the whole standard table, since the
	  				// pattern is null, which covers key "A" in every timer case.
	  				listenHandle.setListenCriteria (standardId, FCConstants.FC_REMOVE_EVT | FCConstants.FC_TIMER_EVT, null);
	  				listenHandle.activateListener ();
	  			}
	  			catch (Exception exception)
	  			{
	  				exception.printStackTrace ();
	  				fatal ("Unable to set listener criteria (" + exception + ")");
	  			}
			}
		
		/**
		 * Called from the main thread. Disconnecting is what makes the thread's pending getEvent
		 * fail with FC_SOCKERR and leave its loop.
		 */
		private void stopRunning ()
			{
				listenHandle.disconnect ();
				
				// Interrupt ourselves, no matter what we are doing.
				interrupt ();
			}
		
		public void run ()
			{
				// Setting 0 tells runTimerTests that the thread is running and that no event is
				// pending yet.
				receivedEvent	= 0;
				while ( true )
				{
					FastCache.Entry	entry = null;
					try
					{
						entry = listenHandle.getEvent ();
						// A nonzero value means getTimerEvent has not consumed the previous event,
						// so this event arrived too soon or was one too many.
						if ( receivedEvent != 0 )
							fatal ("Listen thread: too many events received");
						receivedEvent	= entry.getEvent ();
					}
					catch (FastCacheException exception)
					{
						// FC_SOCKERR is the expected result of stopRunning's disconnect. Any other
						// error code fails the test.
						if ( exception.getCode () == FCConstants.FC_SOCKERR )
						{
							System.out.println ("INTERRUPTED");
							break;
						}
						fatal ("Listener got exception (" + exception + ")");
					}
				}
			}
	}
	
	
	/**
	 * Private constants: self explanatory.
	 */
	private static final int	NUM_THREADS			= 10;
	/**
	 * Number of entries created by the single-threaded put, getKey and autoclear tests.
	 */
	private static final int	NUM_ENTRIES			= 500;
	/**
	 * Column where endDisplayString places "[OK]".
	 */
	private static final int	LINE_SIZE			= 80;
  	/**
  	 * Large key size, used in runPutTests to go past the internal buffers.
  	 */
  	private static final int	LARGE_KEY_SIZE		= 16000;
  	/**
  	 * Large value size, used for both the put and the getKey large-entry cases.
  	 */
  	private static final int	LARGE_VALUE_SIZE	= 32000;
  	
  	
  	/**
  	 * Private statics: global variables.
  	 */
	private static int			backupTimer	= -1;	// Initial value of database backup timer.
  	/**
  	 * Set only by the optional third command-line argument.
  	 */
  	private static boolean		runHighLoadTest	= false;
  	/**
  	 * Shared connection opened by main and used by every test method. Its monitor also serves as
  	 * the lock for the worker counters.
  	 */
  	private static FastCache	handle;
	/**
	 * Table ids from the command line. The autoclear table is the first argument and the standard
	 * table the second.
	 */
	private static int			autoclearId, standardId;	// Ids to use for testing.
	/**
	 * activeThreads counts running TestThreads and loopsToRun the operations still to do. Both are
	 * volatile so that polling threads see updates, and changes to them happen under the handle's
	 * lock.
	 */
	private volatile int		activeThreads, loopsToRun;
  	/**
  	 * Statistics taken right after the initial flush. checkStats requires every later count of
  	 * clients, entries and buffers to match them.
  	 */
  	private FastCache.Stats		initialStats;
}
