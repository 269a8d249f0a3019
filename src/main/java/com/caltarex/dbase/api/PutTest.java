/*
 * Command-line test driver for a FastCache database. It reads table ids, sizes and a test type
 * from the arguments, opens a shared static handle, and runs the put, multithreaded or high-load
 * checks that the type selects. It exits with status 0 on success, or with status 1 through fatal
 * on the first failed check. runTests flushes both tables and records baseline statistics, and
 * each check then compares entry counts and statistics against that baseline. Multithreaded checks
 * start TestThread workers that coordinate through the activeThreads and loopsToRun counters,
 * guarded by the handle's lock, while the main thread polls those counters to redraw a progress
 * counter on the current console line.
 */
package com.caltarex.dbase.api;

import java.util.Date;
import java.util.Vector;

public class PutTest {
	/**
	 * Arguments are read by position: autoclear table id, standard table id, start delay in
	 * seconds, entry count, test type, key size and value size. The thread count and entries per
	 * thread follow only when the type is "high". A missing or non-numeric argument falls into the
	 * catch, which prints the usage line and exits with status 1.
	 */
	public static void main(String args[]) {
		try {
			autoclearId = Integer.parseInt(args[0]);
			standardId = Integer.parseInt(args[1]);
			sleepSec = Integer.parseInt(args[2]);
			NUM_ENTRIES = Integer.parseInt(args[3]);
			testType = args[4];
			keySize = Integer.parseInt(args[5]);
			valueSize = Integer.parseInt(args[6]);
			if (testType.equalsIgnoreCase("high")) {
				threadNumber = Integer.parseInt(args[7]);
				threadEntries = Integer.parseInt(args[8]);
			}
			// Waits sleepSec seconds before touching the database; for example, 10 gives a 10000
			// ms pause.
			Thread.sleep(sleepSec * 1000);
		} catch (Exception e) {
			System.out
					.println("Invalid syntax: CoreTest <autoclearId> <standardId> [sleepSec] [NUM_ENTRIES] [ONLY]  [keySize] [valueSize] [threadNumber] [EntriesPerThread");
			System.exit(1);
		}

		// Display general informational text to user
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
		if (!runHighLoadTest) {
			System.out.println();
			System.out.println("WARNING: The 'runHighLoad' parameter was not specified on the");
			System.out.println("command line and the (lengthy) high load tests will not be run.");
			System.out.println();
		}
		System.out.print("Hit <RETURN> to start the tests...");
		System.out.println();

		// Get database handle
		try {
			// This static handle is used by every TestThread built with useGlobalHandle true, and
			// it is also the lock object for the shared counters.
			handle = new FastCache("FastCacheTest");
		} catch (Exception e) {
			System.out.println("Unable to get FastCache handle (" + e + ")");
			System.exit(1);
		}

		// Run tests against addresses provided by database
		try {
			Vector data = handle.getAddressingData();
			// A single address means a stand-alone database; otherwise the first two elements are
			// printed as master and slave.
			if (data.size() == 1) {
				System.out.println("Running tests against stand-alone database at " + data.elementAt(0));
			} else {
				System.out.println("Running tests against synchronized databases.");
				System.out.println("   Master is at " + data.elementAt(0));
				System.out.println("   Slave is at  " + data.elementAt(1));
			}
			// Disable database backup timer while testing
			backupTimer = handle.backupTimer(true, 0);
			System.out.println();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Unable to get FastCache addressing data (" + e + ")");
			System.exit(1);
		}

		// runTests never returns normally, because every path through it ends in System.exit,
		// either directly or through fatal.
		PutTest pt = new PutTest();
		pt.runTests();
	}

	private PutTest() {
		super();
	}

	/**
	 * Builds a key by zero-padding id to ten digits and appending zeros up to keySize. For
	 * example, id 42 with keySize 12 gives "0000000042" plus "00", which is "000000004200". A
	 * keySize of 10 or less leaves the ten digits unchanged, and ids of 1000000000 or more end the
	 * run through fatal.
	 */
	private String generatorKeyFromSeq(int id) {

		if (id >= 1000000000) {
			fatal("id too big");
			return "error";
		}

		StringBuffer nId = new StringBuffer(String.format("%010d", id));
		if (keySize > 10) {
			for (int i = 0; i < (keySize - 10); i++) {
				nId.append("0");
			}
		}

		return nId.toString();

	}

	/**
	 * Uses the same layout as the key generator but pads to valueSize, so the key and value for
	 * one id share their first ten characters. For example, id 7 with valueSize 15 gives
	 * "000000000700000".
	 */
	private String generatorValueFromSeq(int id) {

		if (id >= 1000000000) {
			fatal("id too big");
			return "error";
		}

		StringBuffer nId = new StringBuffer(String.format("%010d", id));
		if (valueSize > 10) {
			for (int i = 0; i < (valueSize - 10); i++) {
				nId.append("0");
			}
		}

		return nId.toString();

	}

	/**
	 * Flushes both tables, takes the statistics baseline, then runs the sections selected by
	 * testType ("all", "put", "thread" or "high"). A single-section type exits right after its
	 * section, so only "all" reaches the timer restore and the final success message.
	 */
	private void runTests() {
		// Make sure test tables are empty
		try {
			handle.flush(autoclearId);
			handle.flush(standardId);
		} catch (Exception e) {
			e.printStackTrace();
			fatal("Unable to flush entries (" + e + ")");
		}

		// Get initial statistics
		try {
			// This is the baseline that checkStats compares against after every subtest, so it
			// must be taken after the flushes and before any entries are written.
			initialStats = handle.getStats();
		} catch (Exception e) {
			e.printStackTrace();
			fatal("runTests: Unable to retrieve current statistics (" + e + ")");
		}

		// Run sequential (get/put/set/update) tests
		if (testType.equalsIgnoreCase("all") || testType.equalsIgnoreCase("put")) {

			System.out.println("Running Put tests on non autoclear table...");
			runPutTests(standardId);
			System.out.println("Running Put tests on autoclear table...");
			runPutTests(autoclearId);
			if (testType.equalsIgnoreCase("put")) {
				System.exit(0);
			}
			// The next sections expect empty tables, and the put tests leave their entries.
			try {
				handle.flush(autoclearId);
				handle.flush(standardId);
			} catch (Exception e) {
				e.printStackTrace();
				fatal("Unable to flush entries (" + e + ")");
			}
		}

		// Run multithread tests
		if (testType.equalsIgnoreCase("all") || testType.equalsIgnoreCase("thread")) {

			// The thread section uses the fixed NUM_THREADS with NUM_ENTRIES entries per thread.
			// For example, with 5 entries each of the 10 threads performs 25 operations.
			int numThreads = NUM_THREADS;
			int numEntries = NUM_ENTRIES;

			System.out.println("Running Multithread Put tests on non autoclear table...");
			// Put runs come before getKey runs for each table; every run removes the entries it
			// creates, so runMultithreadTests can require an empty table at its end.
			runMultithreadTests(standardId, numThreads, numEntries, true); // put
																			// tests
			System.out.println("Running Multithread Put tests on autoclear table...");
			runMultithreadTests(autoclearId, numThreads, numEntries, true); // put
																			// tests
			System.out.println("Running Multithread getKey tests on non autoclear table...");
			runMultithreadTests(standardId, numThreads, numEntries, false); // getKey
			System.out.println("Running Multithread getKey tests on autoclear table...");
			runMultithreadTests(autoclearId, numThreads, numEntries, false); // getKey

			if (testType.equalsIgnoreCase("thread")) {
				System.exit(0);
			}
		}

		// Run high load tests
		if (testType.equalsIgnoreCase("all") || testType.equalsIgnoreCase("high")) {

			// threadNumber and threadEntries come from the arguments only for type "high"; under
			// "all" they keep their defaults of 100 and 2000.
			int numThreads = threadNumber;
			int numEntries = threadEntries;
			System.out.println("Running high load put tests on non autoclear table...");
			runMultithreadTests(standardId, numThreads, numEntries, true); // put
																			// tests
			System.out.println("Running high load put tests on autoclear table...");
			runMultithreadTests(autoclearId, numThreads, numEntries, true); // put
																			// tests
			System.out.println("Running high load getKey tests on non autoclear table...");
			runMultithreadTests(standardId, numThreads, numEntries, false); // getKey
			System.out.println("Running high load getKey tests on autoclear table...");
			runMultithreadTests(autoclearId, numThreads, numEntries, false); // getKey
			if (testType.equalsIgnoreCase("high")) {
				System.exit(0);
			}
		} else {
			System.out.println("High load tests skipped. ('runHighLoad' parameter not specified)");
		}

		// Restore database backup timer
		try {
			// backupTimer stays -1 unless main stored a value returned by handle.backupTimer, so
			// the restore call is made only for a positive stored value.
			if (backupTimer > 0)
				handle.backupTimer(true, backupTimer);
		} catch (Exception e) {
			System.out.println("\nWarning: unable to restore database backup timer.");
			System.out.println("The database should probably be restarted...");
		}

		// Tests finished
		System.out.println("\n   !!! ALL TESTS PASSED !!!\n");
		System.exit(0);

	}

	/**
	 * Runs single-handle checks on one table. Each subtest prints progress, then requires the
	 * expected entry count and, for all but the last, statistics matching the baseline.
	 */
	private void runPutTests(int tableId) {
		int i;
		String val;
		String key;

		// Check if creating entry with no key is rejected (error code FC_NOKEY)
		addDisplayString("   Entry creation with no key rejected... ");
		try {
			// A null key with a null value and delay 0 must fail with FC_NOKEY; a successful put
			// or any other error code ends the run.
			handle.put(tableId, null, null, 0);
			fatal("Was able to create entry with no key");
		} catch (FastCacheException e) {
			if (e.getCode() != FCConstants.FC_NOKEY) {
				e.printStackTrace();
				fatal("Unexpected error (" + e + ")");
			}
		}
		// The table must still hold zero entries after the rejected put.
		checkEntriesCount(tableId, null, 0);
		checkStats();
		endDisplayString();

		// Check duplicate entry creation (error code FC_EXISTS)
		addDisplayString("   Duplicate entry creation: Creating... ");
		try {
			handle.put(tableId, "KEY".getBytes(), "VALUE".getBytes(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			fatal("Unable to create initial entry (" + e + ")");
		}
		checkEntriesCount(tableId, null, 1);
		addDisplayString("Trying again... ");
		try {
			// This second put uses the same key with a different value, and the single entry from
			// the first put must remain afterwards.
			handle.put(tableId, "KEY".getBytes(), "VAL".getBytes(), 0);
			fatal("Was able to create duplicate entry");
		} catch (FastCacheException e) {
			// Only FC_EXISTS counts as the expected duplicate rejection; any other code is a
			// failure.
			if (e.getCode() != FCConstants.FC_EXISTS) {
				e.printStackTrace();
				fatal("Unexpected error (" + e + ")");
			}
		}
		checkEntriesCount(tableId, null, 1);
		addDisplayString("Failed, removing... ");
		try {
			handle.remove(tableId, "KEY".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			fatal("Unable to destroy initial entry (" + e + ")");
		}
		checkEntriesCount(tableId, null, 0);
		checkStats();
		endDisplayString();

		// Check Null delay is not created
		addDisplayString("   Null delay entry is not created... ");
		try {
			// A null value with Integer.MAX_VALUE as the last argument must leave no entry, as the
			// count check right after requires zero; only an exception from put is treated as a
			// failure here.
			handle.put(tableId, "1".getBytes(), null, Integer.MAX_VALUE);
		} catch (FastCacheException e) {
			e.printStackTrace();
			fatal("Unable to create null delay entry (" + e + ")");
		}
		checkEntriesCount(tableId, null, 0);
		checkStats();
		endDisplayString();

		// Check large entries
		addDisplayString("   Large entry handling: Creating... ");
		try {
			// Key bytes cycle through 0 to 255 because of the byte cast, and value bytes are
			// shifted by one, so key and value contents differ. The sizes are 16000 and 32000
			// bytes.
			byte[] largeKey = new byte[LARGE_KEY_SIZE];
			for (i = 0; i < largeKey.length; i++) {
				largeKey[i] = (byte) i;
			}
			byte[] largeValue = new byte[LARGE_VALUE_SIZE];
			for (i = 0; i < largeValue.length; i++) {
				largeValue[i] = (byte) (i + 1);
			}
			handle.put(tableId, largeKey, largeValue, 0);
			checkEntriesCount(tableId, null, 1);
			addDisplayString("Retrieving... ");
			byte largeValue2[] = handle.get(tableId, largeKey);
			addDisplayString("Checking... ");
			checkEntriesCount(tableId, null, 1);
			// Lengths are compared first, so the byte loop cannot index past the end of the
			// retrieved array.
			if (largeValue.length != largeValue2.length) {
				fatal("Retrieved value does not have expected size");
			}
			for (i = 0; i < largeValue.length; i++) {
				if (largeValue[i] != largeValue2[i]) {
					fatal("Retrieved value does not match initial one");
				}
			}
			addDisplayString("Removing... ");
			checkEntriesCount(tableId, null, 1);
			handle.remove(tableId, largeKey);
		} catch (Exception e) {
			e.printStackTrace();
			fatal("Exception while handling large entry (" + e + ")");
		}
		checkEntriesCount(tableId, null, 0);
		checkStats();
		endDisplayString();

		// Check creation and retrieval of numerous entries
		addDisplayString("   " + NUM_ENTRIES + " entries test: Creating... ");
		i = 0;
		try {
			// Keys and values come from the generators, so the check loop can rebuild each pair
			// from i alone without storing them.
			for (; i < NUM_ENTRIES; i++) {
				key = generatorKeyFromSeq(i);
				val = generatorValueFromSeq(i);
				handle.put(tableId, key.getBytes(), val.getBytes(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			fatal("Unable to create entry (" + e + ")");
		}
		addDisplayString("Checking... ");
		checkEntriesCount(tableId, null, NUM_ENTRIES);
		i = 0;
		try {

			for (; i < NUM_ENTRIES; i++) {
				key = generatorKeyFromSeq(i);
				val = generatorValueFromSeq(i);
				// The stored bytes are turned back into a String with the platform default charset
				// and compared with the regenerated value.
				if (!val.equals(new String(handle.get(tableId, key.getBytes())))) {
					fatal("Entry value does not match created value");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			fatal("Unable to retrieve entry (" + e + ")");
		}
		checkEntriesCount(tableId, null, NUM_ENTRIES);
		// The NUM_ENTRIES entries stay in the table, and no statistics check or [OK] line follows
		// for this section.
		addDisplayString("not Removing... ");
	}

	/**
	 * Writes numEntries entries whose key is the given text followed by the index, each with that
	 * key plus "value" as its value. For example, key "A" at index 3 gives "A3" and "A3value". Any
	 * put failure ends the run through fatal.
	 */
	private void createEntries(int tableId, String key, int numEntries) {
		int i;
		for (i = 0; i < numEntries; i++) {
			try {
				handle.put(tableId, (key + i).getBytes(), (key + i + "value").getBytes(), 0);
			} catch (Exception e) {
				e.printStackTrace();
				fatal("Unable to create entry (" + e + ")");
			}
		}
	}

	/**
	 * Runs two timed phases on one table: first all workers share the static handle, then each
	 * worker opens its own. Each phase ends by printing throughput, comparing statistics with the
	 * baseline and requiring an empty table.
	 */
	private void runMultithreadTests(int tableId, int numThreads, int numEntries, boolean usePut) {
		int i;
		long before;
		long after;
		long duration;
		long loops;

		// Multithread: One handle, many threads, different entries
		addDisplayString("   1 handle, " + numThreads + " threads, " + numEntries + " entries/thread: ");
		activeThreads = 0;
		loopsToRun = numThreads * numEntries * 5; // Five operations per entry (see TestThread.run)
		// loops is loopsToRun times 1000, so dividing by a duration in milliseconds gives
		// operations per second. For example, 10 threads with 5 entries make 250 operations, and
		// 250000 over 500 ms prints 500tps. The second phase reuses this value because it runs the
		// same number of operations.
		loops = loopsToRun * 1000L;
		for (i = 0; i < numThreads; i++)
			(new TestThread(i + 1, tableId, true, usePut, numThreads, numEntries)).start();
		// The clock starts only once at least one worker has registered, so thread creation time
		// is left out of the measurement.
		while (activeThreads == 0)
			sleep(50);
		before = (new Date()).getTime();
		addDisplayString("Running... ");
		// The remaining-operation counter is redrawn every 100 ms until every worker has
		// decremented activeThreads at the end of its run.
		while (activeThreads != 0) {
			putLoopCount();
			sleep(100);
		}
		// A last redraw prints the final value of loopsToRun, or only erases the counter when that
		// value is zero.
		putLoopCount();
		after = (new Date()).getTime();
		duration = after - before;
		addDisplayString("" + (loops / duration) + "tps");
		checkStats();
		checkEntriesCount(tableId, null, 0);
		endDisplayString();

		// Multithread: Many handles, many threads, different entries
		addDisplayString("   " + numThreads + " handles, " + numThreads + " threads, " + numEntries + " entries/thread: ");
		activeThreads = 0;
		loopsToRun = numThreads * numEntries * 5; // Five operations per entry (see TestThread.run)
		// Workers created with useGlobalHandle false each open their own handle and disconnect it
		// when they finish.
		for (i = 0; i < numThreads; i++)
			(new TestThread(i + 1, tableId, false, usePut, numThreads, numEntries)).start();
		while (activeThreads == 0)
			sleep(100);
		before = (new Date()).getTime();
		addDisplayString("Running... ");
		while (activeThreads != 0) {
			putLoopCount();
			sleep(100);
		}
		putLoopCount();
		after = (new Date()).getTime();
		duration = after - before;
		addDisplayString("" + (loops / duration) + "tps");
		checkStats();
		checkEntriesCount(tableId, null, 0);
		endDisplayString();

	}

	/**
	 * Counts keys through countPatternKeys with the given pattern (every caller here passes null)
	 * and ends the run through fatal when the count differs from num or the call fails.
	 */
	private void checkEntriesCount(int tableId, byte keyPattern[], int num) {
		int value;

		try {
			value = handle.countPatternKeys(tableId, keyPattern);
			if (value != num) {
				fatal("checkEntriesCount: Found " + value + " matching entries, expected " + num + " entries");
			}
		} catch (Exception e) {
			e.printStackTrace();
			fatal("checkEntriesCount: Unable to count entries (" + e + ")");
		}

	}

	private void dumpStats(String prefix, FastCache.Stats stats) {
		System.out.println(prefix);
		System.out.println("      Number of clients: " + stats.getClients());
		System.out.println("      Number of entries: " + stats.getEntries());
		System.out.println("      Allocated buffers: " + stats.getBuffers());
		System.out.println("      Allocated bytes:   " + stats.getBytes());

	}

	/**
	 * Waits 500 ms, then compares client, entry and buffer counts with initialStats. A mismatch
	 * only prints both sets through dumpStats and does not stop the run; allocated bytes are
	 * printed but never compared.
	 */
	private void checkStats() {
		// Let some time for database to popagate statistics if in sync mode
		sleep(500);

		// Check statistics
		try {
			FastCache.Stats currentStats = handle.getStats();
			if (currentStats.getClients() != initialStats.getClients() || currentStats.getEntries() != initialStats.getEntries() || currentStats.getBuffers() != initialStats.getBuffers()) {
				System.out.println("\ncheckStats: Statistics do not match expected ones");
				dumpStats("   Expected:", initialStats);
				dumpStats("   Current:", currentStats);
			}
		} catch (Exception e) {
			e.printStackTrace();
			fatal("checkStats: Unable to retrieve current statistics (" + e + ")");
		}

	}

	/**
	 * This restores the backup timer, prints the message and ends the process with status 1.
	 */
	private void fatal(String message) {
		try {
			if (backupTimer > 0)
				handle.backupTimer(true, backupTimer);
		} catch (Exception e) {
			System.out.println("\n\nWarning: unable to restore database backup timer");
		}
		System.out.println("\n\nTest failure:");
		System.out.println("   " + message);
		System.exit(1);
	}

	/**
	 * Interruptions are swallowed, so the pause can be shorter than requested without any report.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * location is the running count of characters printed on the current line. lastLocation is set
	 * to the same value, so putLoopCount sees no counter to erase after new text.
	 */
	private void addDisplayString(String text) {
		lastLocation = location += text.length();
		System.out.print(text);
	}

	// Replaces the previously printed loop counter with the current one
	private void putLoopCount() {
		int i;

		// lastLocation minus location is the width of the last printed counter. It is erased by
		// moving back, overwriting with spaces and moving back again; for example, a counter of
		// "250" takes three backspaces, three spaces and three more backspaces.
		if (lastLocation != location) {
			for (i = 0; i < lastLocation - location; i++)
				System.out.print('\b');
			for (i = 0; i < lastLocation - location; i++)
				System.out.print(' ');
			for (i = 0; i < lastLocation - location; i++)
				System.out.print('\b');
		}
		lastLocation = location;
		// Zero is not printed, so once every operation is done the counter vanishes and
		// lastLocation equals location.
		int remaining = loopsToRun;
		if (remaining != 0) {
			String count = Integer.toString(remaining);
			System.out.print(count);
			lastLocation = location + count.length();
		}
	}

	/**
	 * Pads the line with spaces up to LINE_SIZE columns before [OK] (for example, 30 spaces after
	 * 50 characters), then resets both cursor counters for the next line. A line already at or
	 * past 80 columns gets no padding.
	 */
	private void endDisplayString() {
		for (int i = location; i < LINE_SIZE; i++)
			System.out.print(" ");
		System.out.println("[OK]");
		location = 0;
		lastLocation = 0;
	}

	/**
	 * A worker that makes five passes over numEntries entries in one table: create, read, update,
	 * read again and remove. It decrements loopsToRun once per operation, so each thread accounts
	 * for numEntries times 5 of the total.
	 */
	private class TestThread extends Thread {

		private int threadNumber;
		private int tableId;
		private boolean usePut;
		private boolean releaseHandle;
		private FastCache myHandle;
		private int numThreads;
		private int numEntries;

		/**
		 * When useGlobalHandle is true the shared handle is used and is left open. Otherwise the thread opens
		 * its own handle and disconnects it at the end of run.
		 */
		TestThread(int number, int tableId, boolean useGlobalHandle, boolean usePut, int numThreads, int numEntries) {
			threadNumber = number;
			this.usePut = usePut;
			this.tableId = tableId;
			this.numThreads = numThreads;
			this.numEntries = numEntries;

			if (useGlobalHandle) {
				myHandle = handle;
				releaseHandle = false;
			} else {
				// Get a database handle
				try {
					myHandle = new FastCache("FastCacheTest");
					releaseHandle = true;
				} catch (Exception e) {
					e.printStackTrace();
					PutTest.this.fatal("Unable to get new database handle (" + e + ")");
				}
			}
		}

		public void run() {
			int i;
			String val;
			String key;
			// TvKeys holds each entry's key in creation order, so the later passes can address
			// entries by index i.
			Vector<byte[]> TvKeys = new Vector<byte[]>();

			// Increment the active threads count now to let all threads
			// start roughly at the same time and stream on the same handler
			synchronized (handle) {
				activeThreads++;
			}
			// Every thread spins here until all numThreads have registered, so they start their
			// loads together, or until one of them has started, which it only does once all have.
			while (activeThreads != numThreads && loopsToRun == numThreads * numEntries * 5) {
				try {
					sleep(50);
				} catch (Exception e) {
				}
			}

			// Create entries
			try {
				for (i = 0; i < numEntries; i++) {

					val = "THREAD " + threadNumber + " ENTRY VALUE " + i;
					// In put mode the key contains the thread number and index, so keys from
					// different threads never collide. Otherwise getKey is called with the "KEY "
					// prefix and the value, and the bytes it returns are kept as that entry's key.
					if (usePut) {
						key = "THREAD " + threadNumber + " KEY " + i;
						myHandle.put(tableId, key.getBytes(), val.getBytes(), null);
						TvKeys.add(key.getBytes());
					} else {
						TvKeys.add(myHandle.getKey(tableId, "KEY ", 12, val.getBytes(), null));
					}
					// The shared handle object is the lock for every change to loopsToRun and
					// activeThreads, including in threads that use their own handles.
					synchronized (handle) {
						loopsToRun -= 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PutTest.this.fatal("Thread " + threadNumber + ": Unable to create entry (" + e + ")");
			}

			// Retrieve created entries
			try {
				for (i = 0; i < numEntries; i++) {
					val = new String(myHandle.get(tableId, (byte[]) TvKeys.elementAt(i)));
					// On a mismatch the key and the expected and retrieved values are printed
					// before fatal ends the process.
					if (!val.equals("THREAD " + threadNumber + " ENTRY VALUE " + i)) {
						System.out.println("KEY: " + new String((byte[]) TvKeys.elementAt(i)));
						System.out.println("Expected value: " + "THREAD " + threadNumber + " ENTRY VALUE " + i);
						System.out.println("Retrieved value: " + val);
						PutTest.this.fatal("Thread " + threadNumber + ": Entry value does not match created value");
					}
					synchronized (handle) {
						loopsToRun -= 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PutTest.this.fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + e + ")");
			}

			// Update entries
			try {
				for (i = 0; i < numEntries; i++) {
					val = "THREAD " + threadNumber + " UPDATED ENTRY VALUE " + i;
					// The last two arguments are passed as null and false; the next pass requires
					// the stored value to equal the updated text.
					myHandle.update(tableId, (byte[]) TvKeys.elementAt(i), val.getBytes(), null, false);
					synchronized (handle) {
						loopsToRun -= 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PutTest.this.fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + e + ")");
			}

			// Retrieve updated entries
			try {
				for (i = 0; i < numEntries; i++) {
					val = "THREAD " + threadNumber + " UPDATED ENTRY VALUE " + i;
					if (!new String(myHandle.get(tableId, (byte[]) TvKeys.elementAt(i))).equals(val)) {
						PutTest.this.fatal("Thread " + threadNumber + ": Entry value does not match created value");
					}
					synchronized (handle) {
						loopsToRun -= 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PutTest.this.fatal("Thread " + threadNumber + ": Unable to retrieve entry (" + e + ")");
			}

			// Destroy updated entries
			try {
				for (i = 0; i < numEntries; i++) {
					myHandle.remove(tableId, (byte[]) TvKeys.elementAt(i));
					synchronized (handle) {
						loopsToRun -= 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PutTest.this.fatal("Thread " + threadNumber + ": Unable to destroy entry (" + e + ")");
			}

			// Close database if needed
			if (releaseHandle) {
				myHandle.disconnect();
			}

			// Reduce number of running threads
			synchronized (handle) {
				activeThreads--;
			}
		}
	}

	/*******************************************************************\
	 * Event listener thread
	\*******************************************************************/

	private class ListenThread extends Thread {

		/**
		 * The listener uses its own handle, registered for remove and timer events on the standard
		 * table.
		 */
		private FastCache listenHandle;

		ListenThread() {

			// Get a database handle
			try {
				listenHandle = new FastCache("FastCacheTest");
			} catch (Exception e) {
				e.printStackTrace();
				PutTest.this.fatal("Unable to get listener handler (" + e + ")");
			}
			try {
				// Listen criteria are set before activateListener, and the bitwise OR combines the
				// remove and timer event flags.
				listenHandle.setListenCriteria(standardId, FCConstants.FC_REMOVE_EVT | FCConstants.FC_TIMER_EVT, null);
				listenHandle.activateListener();
			} catch (Exception e) {
				e.printStackTrace();
				PutTest.this.fatal("Unable to set listener criteria (" + e + ")");
			}
		}

		/**
		 * Disconnects the listener handle and then stops the thread with Thread.stop.
		 */
		private void stopRunning() {
			listenHandle.disconnect();
			stop();
		}

		public void run() {
			receivedEvent = 0;
			while (true) {
				FastCache.Entry e = null;
				try {
					if (listenHandle != null) {
						e = listenHandle.getEvent();
					}
					// receivedEvent starts at 0 and takes the code of the first event. On the next
					// pass, once getEvent returns, a nonzero value ends the run, so one event is
					// accepted and any later one fails unless receivedEvent is set back to 0 in
					// between.
					if (receivedEvent != 0) {
						PutTest.this.fatal("Listen thread: too many events received");
					}
					if (e != null) {
						receivedEvent = e.getEvent();
					}
				} catch (FastCacheException fe) {
					// FC_SOCKERR signals that the listener was interrupted
					if (fe.getCode() == FCConstants.FC_SOCKERR) {
						System.out.println("INTERRUPTED");
						return;
					}
					fe.printStackTrace();
					PutTest.this.fatal("Listener got exception (" + fe + ")");
				}
			}
		}

	}

	/*******************************************************************\
	 * Constants used for handling entries
	\*******************************************************************/

	// Number of threads used by the multithreaded tests
	private static final int NUM_THREADS = 10;
	/**
	 * This is the column at which endDisplayString places the [OK] marker.
	 */
	private static final int LINE_SIZE = 80;
	// Size of key and value for testing large (>table size) entries
	private static final int LARGE_KEY_SIZE = 16000;
	private static final int LARGE_VALUE_SIZE = 32000;

	/*******************************************************************\
	 * Test parameters and runtime state
	 \*******************************************************************/
	private static int NUM_ENTRIES = 5;
	private static int sleepSec = 10;
	private static String testType = "put";
	private static int keySize = 12;
	private static int valueSize = 15;
	private static int threadNumber = 100;
	private static int threadEntries = 2000;
	private static int backupTimer = -1;
	private static boolean runHighLoadTest = false;
	private static FastCache handle;
	private static int autoclearId;
	private static int standardId;
	/**
	 * These two counters are volatile so that the main thread's polling loops see worker updates;
	 * workers change them only while holding the handle's lock.
	 */
	private volatile int activeThreads;
	private volatile int loopsToRun;
	/**
	 * These hold cursor columns on the current console line: location counts the text from
	 * addDisplayString, and lastLocation also includes the progress counter.
	 */
	private int lastLocation;
	private int location;
	private FastCache.Stats initialStats;
	/**
	 * ListenThread sets this to 0 when it starts and then to the code of the first event it
	 * receives.
	 */
	private volatile int receivedEvent = -1;

}
