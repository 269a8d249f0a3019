/*
 * Command-line tool that works on one FastCache table chosen by number. It can count the table's
 * entries, flush it, dump every entry to numbered serialized files, or put those files back into
 * the table using a pool of threads. The "redis" operation chains three steps: save copies the
 * table into files named "<tableId>.redis.<n>", flush empties the table, and loadRedis reads the
 * files back in order. loadRedis hands each chunk to redis, which splits it among DistributeThread
 * workers that put entries through the shared static handle. main must parse the arguments and
 * open the handle before any operation runs, because every method relies on the static fields it
 * sets.
 */
package com.caltarex.dbase.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class DbRedistribute {

    /**
     * Set once by main from the command line and read by every operation: piece is the batch size
     * asked of listEntries, and threadnum is the number of workers started by redis.
     */
    private static int iTableId;
    private static FastCache handle;
    private static int piece = 100;
    private static int threadnum = 50;
    private static String op = "";

    /**
     * Holds the live workers of redis, each as both key and value. Hashtable is synchronized, so
     * workers can remove themselves concurrently while the caller polls the size.
     */
    Hashtable map_threads = new Hashtable();

    private FastCache.Stats initialStats;
    /**
     * Column reached by text printed through addDisplayString; endDisplayString pads from it and
     * resets both fields to 0.
     */
    private int lastLocation;
    private int location;
    private static final int LINE_SIZE = 80;
    /**
     * Threshold for starting a new dump file. listSave writes its buffer once the buffer holds at
     * least this many entries after a batch, so a file can exceed it by up to piece - 1 entries.
     */
    private int fileRecords = 100000;

    public static void main(String[] args) throws Exception {
        // With only one argument, args[1] throws below, and the catch turns that into a fatal
        // exit with the exception message.
        if (args == null || args.length == 0)
            fatal("Usage: DbRedistribute <redis/flush/save/load/count> <tableId> [piece] [threadnum]");
        try {
            op = args[0];
            iTableId = Integer.parseInt(args[1]);
            // The optional third and fourth arguments override piece and threadnum; when they are
            // absent, the defaults 100 and 50 stay.
            if (args.length > 2) piece = Integer.parseInt(args[2]);

            if (args.length > 3) threadnum = Integer.parseInt(args[3]);
        } catch (Exception e) {
            e.printStackTrace();
            fatal(e.getMessage());
        }

        try {
            // The single handle opened here is used by every operation and, in redis, by every
            // worker thread.
            handle = new FastCache("DbRedistribute");
        } catch (Exception e) {
            fatal("Unable to get FastCache handle (" + e + ")");
        }
        try {
            Vector vec = handle.getAddressingData();
            // One address means a stand-alone server; otherwise elements 0 and 1 are printed as
            // master and slave.
            if (vec.size() == 1)
                System.out.println("Running tests against stand-alone database at " + vec.elementAt(0));
            else
            {
                System.out.println("Running tests against synchronized databases.");
                System.out.println("   Master is at " + vec.elementAt(0));
                System.out.println("   Slave is at  " + vec.elementAt(1));
            }
            System.out.println();
        } catch (Exception e) {
            e.printStackTrace();
            fatal("Unable to get FastCache addressing data (" + e + ")");
        }

        // The operations run on an instance because they keep display state and thread-tracking
        // state. System.exit afterwards ends the process even if non-daemon threads remain.
        DbRedistribute redis = new DbRedistribute();
        if ("redis".equals(op)) redis.runDistribute();
        else if ("flush".equals(op)) redis.runFlush();
        else if ("save".equals(op)) redis.runSave();
        else if ("load".equals(op)) redis.runLoadRedis();
        else if ("count".equals(op)) redis.runCount();
        else 
            fatal("Usage: DbRedistribute <redis/flush/save/load/count> <tableId> [piece] [threadnum]");
        
        System.exit(0);

    }

    private void runCount() throws FastCacheException {

        try {
            initialStats = handle.getStats();
        } catch (Exception e) {
            e.printStackTrace();
            fatal("runTests: Unable to retrieve current statistics (" + e + ")");
        }

        count(iTableId);

        System.out.println("\n   !!! FINISHED !!!\n");
        sleep(1000);
    }
    
    private void count(int pitableId) throws FastCacheException{
        Long startTime = System.currentTimeMillis();
        System.out.println("counting table:" + pitableId);
        // listSetup is called with false here and only the count it returns is used; listInit
        // calls it with true before listing.
        int count = handle.listSetup(pitableId, null, false);
        Long endTime = System.currentTimeMillis();
        // The elapsed time is divided as a long, so it truncates: 1999 ms prints 1 second.
        System.out.println("spent " + (endTime.longValue() - startTime.longValue()) / 1000 + " seconds");
        System.out.println("count,size:" + count);
    }

    private void runLoadRedis() throws Exception {

        try {
            initialStats = handle.getStats();
        } catch (Exception e) {
            e.printStackTrace();
            fatal("runTests: Unable to retrieve current statistics (" + e + ")");
        }

        loadRedis(iTableId);

        System.out.println("\n   !!! FINISHED !!!\n");
        sleep(1000);
    }

    private void loadRedis(int pitableId) throws Exception {

        // Files are read from index 0 upward, and the loop stops at the first missing index, so a
        // gap leaves later files unread. Each file is loaded and distributed before the next one
        // is read, so only one chunk is held in memory at a time.
        for (int i = 0;; i++) {
            File f = new File(pitableId + ".redis." + i);
            if (!f.exists()) {
                break;
            }

            Vector vList = load(pitableId, i);
            redis(pitableId, vList);
        }
    }

    private void runSave() throws Exception {

        try {
            initialStats = handle.getStats();
        } catch (Exception e) {
            e.printStackTrace();
            fatal("runTests: Unable to retrieve current statistics (" + e + ")");
        }

        save(iTableId);

        System.out.println("\n   !!! FINISHED !!!\n");
        sleep(1000);
    }

    private void save(int pitableId) throws Exception {
        // Old dump files are removed first so that loadRedis, which reads until the first missing
        // index, does not pick up higher-numbered files left by a larger dump.
        clearFile(pitableId);
        listSave(pitableId);
    }

    private void clearFile(int pitableId) {
        System.out.println("clear redis File");
        // Deletion also stops at the first missing index, which matches how loadRedis finds files.
        for (int i = 0;; i++) {
            String fileName = pitableId + ".redis." + i;
            File f = new File(fileName);
            if (!f.exists()) {
                break;
            }
            f.delete();
        }
    }

    private void save(int pitableId, Vector v, int pindex) throws Exception {
        System.out.println("saving");
        Long startTime = System.currentTimeMillis();
        FileOutputStream fs = null;
        ObjectOutputStream os = null;
        try {
            // Opening the file truncates any existing file with the same index.
            fs = new FileOutputStream(pitableId + ".redis." + pindex);
            os = new ObjectOutputStream(new BufferedOutputStream(fs));
            os.writeObject(v);

        } catch (Exception e) {
            throw e;
        } finally {
            // Closing the object stream flushes the buffered bytes into the file. The timing line
            // in finally prints whether the write succeeded or failed.
            close(os);
            close(fs);
            Long endTime = System.currentTimeMillis();
            System.out.println("spent " + (endTime.longValue() - startTime.longValue()) / 1000 + " seconds");
        }
    }

    private Vector load(int pitableId, int pindex) throws Exception {
        System.out.println("loading");
        Long startTime = System.currentTimeMillis();
        Vector vec = null;
        FileInputStream fs = null;
        ObjectInputStream os = null;
        try {
            fs = new FileInputStream(pitableId + ".redis." + pindex);
            os = new ObjectInputStream(new BufferedInputStream(fs));
            // The file must hold a single serialized Vector as written by save; any other object
            // makes the cast throw ClassCastException, which passes to the caller.
            vec = (Vector) os.readObject();
        } catch (Exception e) {
            throw e;
        } finally {
            close(os);
            close(fs);
            Long endTime = System.currentTimeMillis();
            System.out.println("spent " + (endTime.longValue() - startTime.longValue()) / 1000 + " seconds");
        }
        return vec;
    }

    /**
     * Closes quietly: a null stream is ignored and an IOException on close is swallowed, so
     * cleanup in finally blocks never replaces the exception that is already propagating.
     */
    public static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public static void close(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    private void runFlush() throws Exception {

        try {
            initialStats = handle.getStats();
        } catch (Exception e) {
            e.printStackTrace();
            fatal("runTests: Unable to retrieve current statistics (" + e + ")");
        }

        flush(iTableId);

        System.out.println("\n   !!! FINISHED !!!\n");
        sleep(1000);
    }

    private void flush(int pitableId) throws Exception {
        System.out.println("flushing");
        // Clears the table on the server; after this, the entries exist only in the dump files or
        // in memory.
        handle.flush(pitableId);
        System.out.println("flushed");
    }

    private void runDistribute() throws Exception {
        try {
            initialStats = handle.getStats();
        } catch (Exception e) {
            e.printStackTrace();
            fatal("runTests: Unable to retrieve current statistics (" + e + ")");
        }

        // Order matters: the table is dumped before it is flushed, and the dump files are the only
        // source that loadRedis reloads from.
        save(iTableId);

        flush(iTableId);

        loadRedis(iTableId);

        System.out.println("\n   !!! FINISHED !!!\n");
        sleep(1000);
    }

    /**
     * Runs the same cycle as runDistribute but keeps the whole table in one in-memory Vector
     * instead of files.
     */
    private void distribute(int pitableId) {
        try {
            Vector vList = list(pitableId);

            flush(pitableId);

            redis(pitableId, vList);
        } catch (Exception e) {
            e.printStackTrace();
            fatal("Exception while handling  listentry ");
        }
    }

    private void redis(int pitableId, Vector vList) {
        Long startTime = System.currentTimeMillis();
        DistributeThread testThread;
        int numThreads = threadnum;
        int totalSize = vList.size();
        // Each worker gets a contiguous slice of totalSize / numThreads + 1 entries. With 1000
        // entries and 50 threads that is 21, so thread i covers indices i*21 through i*21+20, and
        // the size check in run cuts off the later slices. The +1 makes the slices cover every
        // index even when the division leaves a remainder.
        int numEntries = totalSize / numThreads + 1;
        for (int i = 0; i < numThreads; i++) {
            testThread = new DistributeThread(i + 1, pitableId, true, vList, i * numEntries, numEntries);
            // Each thread is registered before it is started, so it cannot finish and remove
            // itself before it has been added.
            map_threads.put(testThread, testThread);
            testThread.start();
        }
        addDisplayString("distrubiting... numThreads:" + numThreads);

        // each thread removes itself from map_threads when done
        while (map_threads.size() > 0)
            sleep(50);

        Long endTime = System.currentTimeMillis();
        System.out.println("distributeEntries,size:" + vList.size());
        System.out.println("spent " + (endTime.longValue() - startTime.longValue()) / 1000 + " seconds");
    }

    private void listSave(int pitableId) throws Exception {
        Vector vList = new Vector();
        listInit(pitableId);

        Vector vec;
        FastCache.Entry entry;

        Long startTime = System.currentTimeMillis();
        System.out.println("loading...");
        System.out.println("retreving...piece:" + piece);
        int index = 0;
        int size = 0;
        do {
            // Each call asks for up to piece more entries after the setup done by listInit; an
            // empty batch ends the loop.
            vec = handle.listEntries(piece);
            size += vec.size();
            for (int i = 0; i < vec.size(); i++) {
                entry = ((FastCache.Entry) (vec.elementAt(i)));
                // The expiration time is divided by 1000 and cast to int, so 2500 becomes 2;
                // entries without a timer get 0.
                vList.add(new DisEntry(entry.getKey(), entry.getValue(),
                        entry.getTimer() == null ? 0 : (int) (entry.getTimer().getTimeToExpiration() / 1000)));
            }
            if (vList.size() >= fileRecords) {
                // index counts files from 0, so the names match what clearFile and loadRedis scan.
                save(pitableId, vList, index++);
                vList.clear();
            }
        } while (vec != null && vec.size() > 0);
        // Writes the entries left below the threshold as the last file. An empty table produces no
        // file, so loadRedis then finds nothing to put back.
        if (vList.size() > 0) {
            save(pitableId, vList, index++);
            vList.clear();
        }
        Long endTime = System.currentTimeMillis();
        System.out.println("listEntries,size:" + size);
        System.out.println("spent " + (endTime.longValue() - startTime.longValue()) / 1000 + " seconds");

    }

    private Vector list(int pitableId) throws FastCacheException {
        Vector vec;
        Vector vList = new Vector();
        FastCache.Entry entry;
        listInit(pitableId);
        Long startTime = System.currentTimeMillis();
        System.out.println("loading...");
        try {
            do {
                vec = handle.listEntries(piece);
                for (int i = 0; i < vec.size(); i++) {
                    entry = ((FastCache.Entry) (vec.elementAt(i)));
                    vList.add(new DisEntry(entry.getKey(), entry.getValue(),
                            entry.getTimer() == null ? 0 : (int) (entry.getTimer().getTimeToExpiration() / 1000)));
                }
            } while (vec != null && vec.size() > 0);

        } catch (FastCacheException e) {
            // A listing failure is only printed, so the caller receives the entries gathered
            // before it and continues with them.
            e.printStackTrace();
        }
        Long endTime = System.currentTimeMillis();
        System.out.println("listEntries,size:" + vList.size());
        System.out.println("spent " + (endTime.longValue() - startTime.longValue()) / 1000 + " seconds");

        return vList;
    }

    private void listInit(int pitableId) throws FastCacheException {
        Long startTime = System.currentTimeMillis();
        System.out.println("listSetuping table:" + pitableId);
        // Called with true here, unlike in count. The listEntries calls that follow rely on this
        // setup having run, and the returned count is only printed.
        int count = handle.listSetup(pitableId, null, true);
        Long endTime = System.currentTimeMillis();
        System.out.println("spent " + (endTime.longValue() - startTime.longValue()) / 1000 + " seconds");
        System.out.println("listSetup,size:" + count);
    }

    private void addDisplayString(String str) {
        this.location += str.length();
        this.lastLocation = this.location;
        System.out.print(str);
    }

    private void endDisplayString() {
        // Pads to column LINE_SIZE before "[OK]". A line already at or past it gets no padding.
        for (int i = this.location; i < LINE_SIZE; i++)
            System.out.print(" ");
        System.out.println("[OK]");
        this.location = 0;
        this.lastLocation = 0;
    }

    private void sleep(long val) {
        try {
            // Interruption is ignored, so a wait can end early without notice.
            Thread.sleep(val);
        } catch (Exception ex) {
        }
    }

    /**
     * Ends the whole process with exit status 1, also when called from a worker thread.
     */
    private static void fatal(String text) {
        System.err.println(text);
        System.exit(1);
    }

    /**
     * Worker that puts one slice of a shared Vector of DisEntry objects into a table, then removes
     * itself from map_threads so that redis can stop waiting.
     */
    private class DistributeThread extends Thread {

        private int numEntries;
        private FastCache myHandle;
        private int threadNumber;
        private int tableId;
        private int startIdx;
        private Vector vec;
        private boolean releaseHandle;
        /**
         * Starts at 100 so that the first put failure is printed.
         */
        private int error_num = 100;

        DistributeThread(int threadNumber, int tableId, boolean useGlobalHandle, Vector vec, int startIdx, int numEntries) {
            super("TestThread" + threadNumber);
            this.threadNumber = threadNumber;
            this.tableId = tableId;
            this.vec = vec;
            this.startIdx = startIdx;
            this.numEntries = numEntries;
            // redis always passes true, so every worker shares the static handle. Otherwise each
            // worker opens its own FastCache named after its number, and a failure to open it ends
            // the process.
            if (useGlobalHandle) {
                this.myHandle = DbRedistribute.handle;
                this.releaseHandle = false;
            } else
                try {
                    this.myHandle = new FastCache("DbRedistribute" + threadNumber);
                    this.releaseHandle = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    fatal("Unable to get new database handle (" + e + ")");
                }
        }

        @Override
        public void run() {

            try {
                DisEntry entry;
                // Stops at the end of the slice or the end of the vector, whichever comes first,
                // so a slice that starts past the end does nothing.
                for (int i = this.startIdx, nb = this.startIdx + this.numEntries; i < nb && i < this.vec.size(); i++) {
                    entry = (DisEntry) this.vec.elementAt(i);
                    try {
                        // A put failure is counted and the loop moves on to the next entry, so one
                        // bad entry does not stop the slice.
                        this.myHandle.put(this.tableId, entry.getKey(), entry.getValue(), entry.getTimer());
                    } catch (FastCacheException fe) {
                        // only one message out of every 100 failures is printed
                        if (error_num == 100) {
                            error_num = 0;
                            System.err.println(fe.getMessage());
                        }
                        error_num++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only exceptions other than FastCacheException reach this catch, such as a failed
                // cast of an element, and fatal then ends the whole process.
                fatal("Thread " + this.threadNumber + ": Unable to retrieve entry (" + e + ")");
            }

            // Reached after the loop completes; this removal is what lets the waiting loop in
            // redis end.
            map_threads.remove(this);
        }
    }
}
