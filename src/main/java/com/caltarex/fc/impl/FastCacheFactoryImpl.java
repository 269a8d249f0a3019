/*
 * Creates and tracks FastCache connections. init runs under the class lock and the ready flag, so
 * it completes at most once. It registers this factory under a system property, initialises Utils,
 * reads dbCache.properties, connects the default instance to the primary address or else the
 * optional secondary, and caches it. newFastCache returns a cached instance for an address or
 * opens and caches a new one, and removeFastCache drops an entry.
 */
package com.caltarex.fc.impl;

import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.tracer.Tracer;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.FastCacheFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Actual FastCache factory.
 */
public class FastCacheFactoryImpl
    extends FastCacheFactory {

  /** The implementation type */
  public static final String IMPLEMENTATION = "FastCache";

  /** The FastCache properties file name */
  public static final String FC_PROPFILE = "dbCache.properties";


  public static final int DEF_PORT = 2000;


  /**
   * Maps each FCAddress to its open FastCacheImpl; static, so every factory object shares it.
   */
  private static Hashtable instances = new Hashtable();

  private static FastCacheImpl def_instance;

  /**
   * Set only after a successful init, so a failed init leaves it false and a later call tries
   * again.
   */
  private static boolean ready = false;

  public FastCacheFactoryImpl() {
    super();
  }

  public void init(String clientName, Tracer logger, ThreadPool tp) {
    synchronized (FastCacheFactoryImpl.class) {
      if (ready)
        return;
      System.setProperty("com.caltarex.fc.FastCacheFactory.FastCache", "com.caltarex.fc.impl.FastCacheFactoryImpl");
      Utils.init(clientName, logger, tp);
      try { // Read the properties
        // The leading "/" makes Class.getResourceAsStream treat the name as absolute; a
        // ClassLoader takes the bare name. Lookup order: this class's loader, Object's loader,
        // the context class loader, then the working directory.
        String fcpropf = "/" + FC_PROPFILE;
        InputStream is = FastCacheFactoryImpl.class.getResourceAsStream(fcpropf);
        if (is == null)
          is = Object.class.getResourceAsStream(fcpropf);
        if (is == null)
          is = Thread.currentThread().getContextClassLoader().getResourceAsStream(FC_PROPFILE);
        if (is == null)
          is = new FileInputStream(FC_PROPFILE);
        Properties prop = new Properties();
        try {
          prop.load(is);
        } finally {
          is.close();
        }
        FCAddress host, host1 = null;
        // dbCache.host and dbCache.port are required; a missing or non-numeric port throws here
        // and fails the whole init.
        host = new FCAddress(prop.getProperty("dbCache.host"), Integer.parseInt(prop.getProperty("dbCache.port")));
        try {
          // The secondary is optional: any exception while building it, such as a missing key or a
          // bad port, leaves host1 null.
          host1 = new FCAddress(prop.getProperty("dbCache.host1"), Integer.parseInt(prop.getProperty("dbCache.port1")));
        }
        catch (Exception e) {
          host1 = null;
        }
        def_instance = new FastCacheImpl(Utils.getClientName(), host, host1, Utils.getTracer());
        boolean ok = def_instance.connect();
        if (!ok && host1 != null) ok = def_instance.connect(host1);
        if (!ok)
          throw new IOException("Failed to open MuxConnection. master = " + host + ", slave = " + host1);
        // Cached under the primary address even when the connection came up on the secondary.
        instances.put(host, def_instance);
      }
      catch (Throwable t) {
        // Any failure, including the IOException above, clears the default instance and surfaces
        // as an unchecked exception.
        def_instance = null;
        throw new RuntimeException("Failed to load default FastCache.", t);
      }
      ready = true;
    }
  }

  public static void update(Tracer logger, ThreadPool tp) {
  }

  public int getMajorVersion() {
    return Utils.getMajorVersion();
  }

  public int getMinorVersion() {
    return Utils.getMinorVersion();
  }

  public boolean isDistributed() {
    return false;
  }

  public FastCache getFastCache(FCAddress address) {
    return (FastCache) (instances.get(address));
  }

  /**
   * Locks this factory object rather than the class lock init uses. A failed connection is logged,
   * not cached, and returns null.
   */
  public synchronized FastCache newFastCache(FCAddress address) {
    FastCache ret = getFastCache(address);
    if (ret != null)
      return ret;
    FastCacheImpl con = new FastCacheImpl(Utils.getClientName(), address, null, Utils.getTracer());
    boolean ok = con.connect();
    if (!ok) {
      Utils.getTracer().logErr("Failed to open a FastCache connection with " + address);
      return null;
    }
    instances.put(address, con);
    return con;
  }

  public FastCache getDefaultFastCache() {
    return def_instance;
  }

  protected static void removeFastCache(FCAddress address) {
    instances.remove(address);
  }

  public int getDefaultPort() {
    return DEF_PORT;
  }
}
