/*
 * Builds the process-wide default FastCache from dbCache.properties and hands out one FastCache
 * connection per address. init runs once: it sets system properties, initializes Utils, looks up
 * the factory instance, reads the master/slave pair and the distributed node list, connects each
 * node, and stores either the first connection or a DistributedFastCacheImpl wrapping all of them
 * as defaultInstance. getDefaultFastCache only returns something once init has filled
 * defaultInstance. newFastCache fills the address table that getFastCache reads.
 */
package com.caltarex.fc.impl;

import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.FastCacheFactory;

import java.io.IOException;
import java.util.Hashtable;

/**
 * FastCacheFactory implementation. The javadoc is in the abstract FastCacheFactory class.
 * 
 */
public class DistributedFastCacheFactoryImpl extends FastCacheFactory {

    public DistributedFastCacheFactoryImpl() {

    }

    // Global Initialization state
    private static boolean ready = false;

    /**
     * The body runs once per JVM. The ready flag is checked and set under the FastCacheFactoryImpl
     * class lock, so any later or concurrent call returns at once, whatever its arguments.
     */
    public void init(String clientName, Tracer tracer, ThreadPool pool) {
        synchronized (FastCacheFactoryImpl.class) {
            if (ready)
                return;
            // Initialize
            System.setProperty("com.caltarex.fc.FastCacheFactory." + IMPLEMENTATION, "com.caltarex.fc.impl.DistributedFastCacheFactoryImpl");
            System.setProperty("fc.log.level", "notice");
            Utils.init(clientName, tracer, pool);
            // The instance is fetched through the FastCacheFactory lookup by IMPLEMENTATION, after
            // the property naming this class under that key was set. defaultInstance is filled on
            // that object, not on this.
            DistributedFastCacheFactoryImpl inst = (DistributedFastCacheFactoryImpl) FastCacheFactory.getInstance(IMPLEMENTATION);
            // Initialize default instance
            try {
                // The slash-prefixed name is tried first; if Config throws ConfigException, the
                // bare file name is used instead.
                String filename = "/" + FC_PROPFILE;
                Config config = null;
                try {
                    config = new Config(filename);
                } catch (ConfigException e) {
                    config = new Config(FC_PROPFILE);
                }

                // The master is required. A missing or non-numeric dbCache.port makes parseInt
                // throw, which lands in the outer catch and leaves defaultInstance null.
                FCAddress masterAddr = new FCAddress(config.getProperty("dbCache.host"), Integer.parseInt(config.getProperty("dbCache.port")));
                FCAddress slaveAddr = null;
                String sessionConsistent = config.getString("dbCache.sessionConsistent", "false");
                String slaveHost = config.getString("dbCache.host1", null);
                int slavePort = config.getInt("dbCache.port1", -1);
                slaveAddr = new FCAddress(slaveHost, slavePort);
                // The slave is optional. If dbCache.host1 or dbCache.port1 is absent, the defaults
                // null and -1 make slaveAddr null, so only the master is tried.
                if (null == slaveAddr.getHost() || -1 == slaveAddr.getPort()) {
                    slaveAddr = null;
                }

                int nodeSize = config.getInt("distributedTables.size", 0);
                // Slot 0 holds the master/slave pair and slots 1..nodeSize hold the nodes. For
                // example, distributedTables.size=2 reads distributedTables.node.0 into slot 1 and
                // distributedTables.node.1 into slot 2.
                FastCacheImpl[] instances = new FastCacheImpl[nodeSize + 1];
                instances[0] = connectFastCache(Utils.getClientName() + "[0]", masterAddr, slaveAddr);
                String[] distributedTables = config.getStringArray("distributedTables.tableid", ",", true);
                for (int i = 0; i < nodeSize; i++) {
                    int index = i + 1;
                    String key = "distributedTables.node." + i;
                    String clientNm = Utils.getClientName() + "[" + index + "]";
                    FCAddress master = new FCAddress(config.getString(key + ".master.host"), config.getInt(key + ".master.port"));
                    FCAddress slave = new FCAddress(config.getString(key + ".slave.host"), config.getInt(key + ".slave.port"));
                    try {
                        // A node whose setup throws is logged and its slot stays null. A node that
                        // only fails to connect is still stored, because connectFastCache returns
                        // it anyway.
                        instances[index] = connectFastCache(clientNm, master, slave);
                    } catch (Throwable e) {
                        Utils.getTracer().logErr("Exception when connect the FastCache DBNode: " + master + ", " + slave, e);
                    }
                }
                int virtualNodeCnt = config.getInt("distributedVirtualNode.size", 0);

                // With no table ids listed, the first connection serves everything. Otherwise the
                // wrapper routes the listed tables across slots 1..nodeSize.
                if (distributedTables == null || distributedTables.length == 0) {
                    inst.defaultInstance = instances[0];
                } else {
                    inst.defaultInstance = new DistributedFastCacheImpl(Utils.getClientName(), instances, distributedTables, virtualNodeCnt, sessionConsistent.equalsIgnoreCase("true"));
                }
            } catch (Throwable e) {
                // Failures are only printed. ready is still set below, so init is not retried and
                // getDefaultFastCache returns null.
                e.printStackTrace();
            }
            ready = true;
        }
    }

    public static final String IMPLEMENTATION = "FastCache";

    public static final String FC_PROPFILE = "dbCache.properties";

    /**
     * The default port that FastCaches are listening on.
     */
    public static final int DEF_PORT = 2000;

    public int getDefaultPort() {
        return DEF_PORT;
    }

    private FastCache defaultInstance;

    /**
     * Returns the default FastCache: a DistributedFastCache when distributed tables are
     * configured, otherwise the first instance of the DBase. May return null if the
     * initialization failed.
     */
    public FastCache getDefaultFastCache() {
        return defaultInstance;
    }

    // Map of Host/Port => FastCache
    private Hashtable instances = new Hashtable();

    /**
     * Returns a FastCache referencing the DBase for a given FCAddress.
     */
    public FastCache getFastCache(FCAddress addr) {
        return (FastCache) instances.get(addr);
    }

    /**
     * Creates a new FastCache referencing the DBase at addr.
     */
    public FastCache newFastCache(FCAddress addr) {
        // Check if we already have a FastCache
        FastCache existing = getFastCache(addr);
        if (existing != null)
            return existing;
        // Create and connect
        FastCacheImpl inst = new FastCacheImpl(Utils.getClientName(), addr, null, Utils.getTracer());
        // A failed connection is logged and not stored, so a later call for the same address tries
        // again.
        if (!inst.connect()) {
            Utils.getTracer().logErr("Failed to open a FastCache connection with " + addr);
            return null;
        }
        instances.put(addr, inst);
        return inst;
    }

    /**
     * Tries the master first, and the slave only when the master fails and a slave is given. The
     * instance is returned even when neither connects, so callers must check isConnected.
     */
    private static FastCacheImpl connectFastCache(String instanceName, FCAddress addr, FCAddress slaveAddress) throws IOException {
        FastCacheImpl inst = new FastCacheImpl(instanceName, addr, slaveAddress, Utils.getTracer());
        if (!inst.connect()) {
            if (slaveAddress == null || !inst.connect(slaveAddress)) {
                Utils.getTracer().logErr("Failed to open a FastCache connection with master " + addr + " and slave " + slaveAddress);
            }
        }
        return inst;
    }

    public int getMajorVersion() {
        return Utils.getMajorVersion();
    }

    public int getMinorVersion() {
        return Utils.getMinorVersion();
    }

    public static void main(String[] args) {
        try {
            TracerManager.getTracer();
            com.caltarex.dbase.api.FastCache client = new com.caltarex.dbase.api.FastCache("DistributedFastCacheTester");
            int count = client.listSetup(17, null, false);
            System.out.println("Have " + count + " hosts. It's 192.168.50.227.");
            byte[] buf = client.get(91, "DistributedFastCacheTester".getBytes());
            System.out.println(new String(buf));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reports true even when no table ids are configured and the default is the plain first
	 * connection.
	 */
	@Override
	public boolean isDistributed() {
		return true;
	}
}
