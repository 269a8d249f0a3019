/*
 * Runs one FastCache operation named on the command line and checks its effect. main checks the
 * argument count for each operation and stores the parsed arguments in static fields. It then
 * opens a handle, prints whether it talks to one database or to a master and slave, and sets the
 * backup timer to 0, keeping the returned value. A new instance runs the matching operation,
 * compares server statistics with a snapshot taken just before it, restores the timer and exits 0.
 * Any failure goes through fatal, which restores the timer and exits 1.
 */
package com.caltarex.dbase.api;

import java.util.Vector;

/**
 * Runs one basic FastCache operation given on the command line.
 * 
 * usage   : DbOperationTest put <tableId> <keyValue> <entryValue>
 *           DbOperationTest putAll <tableId> <keyStart> <keyEnd>
 * 			 DbOperationTest update <tableId> <keyValue> <entryValue>
 * 			 DbOperationTest remove <tableId> <keyValue>
 * 			 DbOperationTest get <tableId> <keyValue>
 * 			 DbOperationTest count <tableId> <keyValue>
 * 			 DbOperationTest list <tableId>             
 *
 */

public class DbOperationTest {

	private static String strOpType;
	private static Integer iTableId;
	private static String strKey;
	private static String strVal;
	private static Integer iStartkey;
	private static Integer iEndkey;
	private static FastCache handle;
	/**
	 * Stays -1 until main stores what backupTimer(true, 0) returns; runTests and fatal pass that
	 * value back only when it is positive.
	 */
	private static int backupTimer = -1;
	/**
	 * Taken at the start of runTests; checkStats compares against it after the operation.
	 */
	private FastCache.Stats initialStats;
	private int lastLocation;
	/**
	 * Counts the characters printed so far on the current step line. lastLocation is set to the
	 * same sum, and endDisplayString clears both.
	 */
	private int location;
	private static final int LINE_SIZE = 80;

	public static void main(String[] args) {
		// Reaching fatal here skips the timer restore, because backupTimer is still -1.
		if ((args == null) || (args.length == 0))
			fatal("Usage: DbOperationTest <put/update/get/list/count/remove> <tableId> [key] [value]");

		try {
			strOpType = args[0];
			// Argument counts are checked only for these exact, case-sensitive names, while the
			// dispatch in runTests ignores case.
			if ("remove".equals(strOpType) || "count".equals(strOpType)) {
				if (args.length != 3)
					fatal("Usage: DbOperationTest <remove/count> <tableId> <key>");
			}
			if ("put".equals(strOpType) || "putAll".equals(strOpType) || "update".equals(strOpType)) {
				if (args.length != 4) {
					fatal("Usage: DbOperationTest <put/putAll/update> <tableId> <key>[keyStart] <value>[keyEnd]");
				}
			}
			if ("list".equals(strOpType)) {
				if (args.length != 2) {
					fatal("Usage: DbOperationTest <list> <tableId>");
				}
			}
			// A non-numeric table id, or a non-numeric putAll bound, throws NumberFormatException,
			// which is caught below and passed to fatal.
			iTableId = Integer.parseInt(args[1]);
			if (args.length > 2) {
				strKey = args[2];
			}
			if (args.length == 4) {
				strVal = args[3];
			}
			// putAll reads arguments 2 and 3 as an inclusive integer range: putAll 5 1 3 writes
			// TestKey1 to TestKey3 on table 5.
			if ("putAll".equalsIgnoreCase(strOpType)) {
				iStartkey = Integer.parseInt(args[2]);
				iEndkey = Integer.parseInt(args[3]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			fatal(ex.getMessage());
		}
		try {
			handle = new FastCache("DbOperationTest");
		} catch (Exception ex) {
			fatal("Unable to get FastCache handle (" + ex + ")");
		}

		try {
			Vector ad = handle.getAddressingData();
			// One address means a stand-alone database; otherwise the first is printed as master
			// and the second as slave.
			if (ad.size() == 1) {
				System.out.println("Running tests against stand-alone database at " + ad.elementAt(0));
			} else {
				System.out.println("Running tests against synchronized databases.");
				System.out.println("   Master is at " + ad.elementAt(0));
				System.out.println("   Slave is at  " + ad.elementAt(1));
			}

			// Sets the timer to 0 for the run and keeps the returned value so it can be restored
			// later.
			backupTimer = handle.backupTimer(true, 0);

			System.out.println();
		} catch (Exception ex) {
			ex.printStackTrace();
			fatal("Unable to get FastCache addressing data (" + ex + ")");
		}

		// An instance holds the stats snapshot and the display column that the run methods use.
		new DbOperationTest().runTests();
	}

	private void runTests() {
		try {
			// checkStats expects clients, entries and buffers to equal this snapshot. An operation
			// that adds or removes entries therefore prints a mismatch but does not stop the run.
			this.initialStats = handle.getStats();
		} catch (Exception ex) {
			ex.printStackTrace();
			fatal("runTests: Unable to retrieve current statistics (" + ex + ")");
		}

		// Names match without regard to case; a name that matches no branch runs no operation and
		// still reaches the restore and exit below.
		if (strOpType.equalsIgnoreCase("put")) {
			runPutTests(iTableId.intValue(), strKey, strVal);
		}
		if (strOpType.equalsIgnoreCase("putAll")) {
			runPutAllTests(iTableId.intValue(), iStartkey.intValue(), iEndkey.intValue());
		}
		if (strOpType.equalsIgnoreCase("update")) {
			runUpdateTests(iTableId.intValue(), strKey, strVal);
		}

		if (strOpType.equalsIgnoreCase("remove")) {
			runRemoveTests(iTableId.intValue(), strKey);
		}

		if (strOpType.equalsIgnoreCase("get")) {
			runGetTests(iTableId.intValue(), strKey);
		}
		if (strOpType.equalsIgnoreCase("list")) {
			runListTests(iTableId.intValue());
		}
		if (strOpType.equalsIgnoreCase("count")) {
			runCountTests(iTableId.intValue(), strKey);
		}

		try {
			// Only a positive saved value is restored, and a failure here prints a warning instead
			// of calling fatal, so the run still exits 0.
			if (backupTimer > 0) {
				System.out.println("run backupTimer...");
				handle.backupTimer(true, backupTimer);
			}
		} catch (Exception ex4) {
			System.out.println("\nWarning: unable to restore database backup timer.");
			System.out.println("The database should probably be restarted...");
		}

		System.out.println("\n   !!! ALL TESTS PASSED !!!\n");
		System.exit(0);
	}

	private void runPutTests(int tableId, String key, String value) {

		addDisplayString("   one entry handling: Creating... ");
		try {
			// Delay 0 is passed; the read-back compares only lengths, so different bytes of the
			// same length still pass.
			handle.put(tableId, key.getBytes(), value.getBytes(), 0);
			addDisplayString("Retrieving... ");
			byte[] result = handle.get(tableId, key.getBytes());

			if (value.getBytes().length != result.length) {
				fatal("Retrieved value does not have expected size");
			}
		} catch (Exception ex3) {
			ex3.printStackTrace();
			fatal("Exception while handling  entry (" + ex3 + ")");
		}

		checkStats();

		endDisplayString();

	}

	private void runPutAllTests(int tableId, int startKey, int endKey) {

		System.out.println("   large number entry handling: Creating... ");
		try {
			Long t1 = System.currentTimeMillis();
			// The range is inclusive and writes nothing when startKey exceeds endKey.
			for (int i = startKey; i <= endKey; i++) {
				handle.put(tableId, ("TestKey" + i).getBytes(), ("TestVal" + i).getBytes(), 0);
			}
			Long t2 = System.currentTimeMillis();
			// Integer division reports whole seconds, so a run under 1 s prints 0.
			System.out.println("\tspent " + (t2 - t1) / 1000 + " seconds");
		} catch (Exception ex3) {
			ex3.printStackTrace();
			fatal("Exception while handling  entry (" + ex3 + ")");
		}

		checkStats();

	}

	private void runUpdateTests(int tableId, String key, String value) {
		addDisplayString("   entry handling: Updating... ");
		try {
			// Update passes delay 0 and is checked by reading back and comparing lengths, as put
			// is.
			handle.update(tableId, key.getBytes(), value.getBytes(), 0, true);
			addDisplayString("Retrieving... ");
			byte[] result = handle.get(tableId, key.getBytes());
			addDisplayString("Checking... ");

			if (value.getBytes().length != result.length) {
				fatal("Retrieved value does not have expected size");
			}
		} catch (Exception ex2) {
			ex2.printStackTrace();
			fatal("Exception while handling  entry (" + ex2 + ")");
		}

		checkStats();

		endDisplayString();

	}

	private void runRemoveTests(int tableId, String key) {

		addDisplayString("   entry handling: Removing... ");
		try {
			handle.remove(tableId, key.getBytes());

			addDisplayString("Retrieving... ");
			byte[] result = null;
			try {
				// FC_NOTFOUND counts as absent; any other code is rethrown to the outer catch and
				// ends in fatal.
				result = handle.get(tableId, key.getBytes());
			} catch (FastCacheException notFound) {
				if (notFound.getCode() != FCConstants.FC_NOTFOUND) throw notFound;
			}
			addDisplayString("Checking... ");

			// A null or empty result, or FC_NOTFOUND from the read, counts as removed.
			if ((result != null) && (result.length > 0)) {
				fatal("remove failure");
			}
		} catch (Exception ex4) {
			ex4.printStackTrace();
			fatal("Exception while handling  entry (" + ex4 + ")");
		}

		checkStats();

		endDisplayString();

	}

	private void runListTests(int tableId) {

		try {
			Long t1 = System.currentTimeMillis();
			// The returned value identifies the list for listEntries and is printed with the label
			// size.
			int lid = handle.listSetup(tableId, null, true);
			System.out.println("listSetup,size:" + lid);
			Vector entries = handle.listEntries(lid);
			Long t2 = System.currentTimeMillis();

			System.out.println("listEntries,size:" + entries.size());
			System.out.println("spent " + (t2 - t1) / 1000 + " seconds");

			System.out.println("retreving...");
			for (int i = 0; i < entries.size(); i++) {
				FastCache.Entry entry = (FastCache.Entry) entries.elementAt(i);
				// Entries without a key print null.
				if (entry.getKey() == null)
					System.out.println(entry.getKey());
				else
					System.out.println(new String(entry.getKey()));
			}

		} catch (Exception ex3) {
			ex3.printStackTrace();
			fatal("Exception while handling  listentry ");
		}

	}

	private void runCountTests(int tableId, String key) {
		try {
			Long t1 = System.currentTimeMillis();
			// The key argument is passed as the pattern to count.
			int entries = handle.countPatternKeys(tableId, key.getBytes());
			Long t2 = System.currentTimeMillis();

			System.out.println("countPatternKeys,size:" + entries);
			System.out.println("spent " + (t2 - t1) / 1000 + " seconds");

		} catch (Exception ex3) {
			ex3.printStackTrace();
			fatal("Exception while handling  listentry ");
		}

	}

	private void runGetTests(int tableId, String key) {

		addDisplayString("   entry handling: Getting... ");
		try {
			// The value is printed with the platform default charset after checkStats and [OK]. A
			// null result throws and ends in fatal.
			byte[] result = handle.get(tableId, key.getBytes());

			checkStats();

			endDisplayString();

			System.out.println("*************************************************");
			System.out.println(new String(result));
			System.out.println("*************************************************");

		} catch (Exception ex3) {
			ex3.printStackTrace();
			fatal("Exception while handling  entry (" + ex3 + ")");
		}

	}

	private void addDisplayString(String str) {
		// Adds the printed length to location so endDisplayString knows how far to pad.
		this.lastLocation = (this.location += str.length());

		System.out.print(str);
	}

	private void endDisplayString() {
		// Pads to column LINE_SIZE before [OK]: after 35 characters, 45 spaces. Lines already past
		// it get no padding.
		for (int i = this.location; i < LINE_SIZE; i++) {
			System.out.print(" ");
		}

		System.out.println("[OK]");
		// Cleared so the next step line starts at column 0.
		this.location = 0;
		this.lastLocation = 0;
	}

	private void checkEntriesCount(int tableId, byte[] key, int count) {
		try {
			addDisplayString("\tcountPatternKeys:" + key);

			int nb = handle.countPatternKeys(tableId, key);
			// A count mismatch is fatal, unlike checkStats, which only prints the difference.
			if (nb != count)
				fatal("checkEntriesCount: Found " + nb + " matching entries, expected " + count + " entries");
		} catch (Exception ex) {
			ex.printStackTrace();
			fatal("checkEntriesCount: Unable to count entries (" + ex + ")");
		}
	}

	private void checkStats() {
		// Waits 500 ms before reading statistics; an interrupt cuts the wait short and is ignored.
		sleep(500L);
		try {
			FastCache.Stats stats = handle.getStats();
			// Allocated bytes are printed by dumpStats but not compared.
			if ((stats.getClients() != this.initialStats.getClients())
					|| (stats.getEntries() != this.initialStats.getEntries())
					|| (stats.getBuffers() != this.initialStats.getBuffers())) {
				System.out.println("\ncheckStats: Statistics do not match expected ones");
				dumpStats("   Expected:", this.initialStats);
				dumpStats("   Current:", stats);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			fatal("checkStats: Unable to retrieve current statistics (" + ex + ")");
		}
	}

	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ignored) {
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
	 * A FastCacheException with code FC_NOKEY is the expected rejection; other codes print a notice, and
	 * if nothing is thrown, only the count check follows.
	 */
	private void runExceptionTest(int tableId) {
		addDisplayString("   Entry creation with no key rejected... ");
		try {
			handle.put(tableId, null, null, 0);
		} catch (FastCacheException ex) {
			if (ex.getCode() != FCConstants.FC_NOKEY) {
				ex.printStackTrace();
				System.out.println("Was able to create entry with no key");
			}
		}
		// After the keyless put, counting with a null pattern must give 0.
		checkEntriesCount(tableId, null, 0);
		endDisplayString();

		addDisplayString("   Duplicate entry creation: Creating... ");
		try {
			handle.put(tableId, "KEY".getBytes(), "VALUE".getBytes(), 0);
		} catch (Exception ex2) {
			ex2.printStackTrace();
			fatal("Unable to create initial entry (" + ex2 + ")");
		}
		// One matching entry is expected after the first put.
		checkEntriesCount(tableId, "KEY".getBytes(), 1);

		addDisplayString("Trying again... ");
		try {
			// Same key with a different value.
			handle.put(tableId, "KEY".getBytes(), "VAL".getBytes(), 0);
		} catch (FastCacheException ex3) {
			// FC_EXISTS is the expected duplicate rejection; the count must stay 1 either way.
			if (ex3.getCode() != FCConstants.FC_EXISTS) {
				ex3.printStackTrace();
				System.out.println("Was able to create duplicate entry");
			}
		}
		checkEntriesCount(tableId, "KEY".getBytes(), 1);

		addDisplayString("\tremoving key='KEY'");
		try {
			// After the remove, the count for KEY must drop to 0 before the null-delay step.
			handle.remove(tableId, "KEY".getBytes());
		} catch (Exception ex4) {
			ex4.printStackTrace();
			fatal("Unable to destroy initial entry (" + ex4 + ")");
		}

		checkEntriesCount(tableId, "KEY".getBytes(), 0);
		endDisplayString();
		addDisplayString("   Null delay entry is not created... ");
		try {
			// A put with a null value and delay FC_NULL_DELAY is expected to create no entry,
			// checked by counting with a null pattern.
			handle.put(tableId, "1".getBytes(), null, FCConstants.FC_NULL_DELAY);
		} catch (FastCacheException ex5) {
			ex5.printStackTrace();
			fatal("Unable to create null delay entry (" + ex5 + ")");
		}

		checkEntriesCount(tableId, null, 0);
		endDisplayString();
	}

	/**
	 * Restores the backup timer that main set to 0, prints the message and exits with status 1.
	 */
	private static void fatal(String msg) {
		try {
			// Restores only a positive saved value; a failure here is reported and the exit still
			// happens.
			if (backupTimer > 0)
				handle.backupTimer(true, backupTimer);
		} catch (Exception ex) {
			System.out.println("Warning: unable to restore database backup timer.");
		}
		System.out.println(msg);
		// Status 1 marks failure for the caller; runTests exits 0 on success.
		System.exit(1);
	}
}
