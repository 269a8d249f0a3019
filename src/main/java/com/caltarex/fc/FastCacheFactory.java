package com.caltarex.fc;

import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.tracer.Tracer;

import java.util.Hashtable;

/**
 * Factory for FastCache implementations, used to initialize, create and retrieve cache instances.
 * <p>
 * The factory class of an implementation is given by the system property
 * {@value #IMPLEMENTATION_PROP_PREFIX}<i>implementation</i>, for example:
 * </p>
 * 
 * <pre>
 * <code>
 *       java -Dcom.caltarex.fc.FastCacheFactory.fastcache=com.caltarex.fc.core.FastCacheFactoryImpl ...
 * </code>
 * </pre>
 */
public abstract class FastCacheFactory {

	/**
	 * Returns the factory of a given implementation. The factory is instanciated once and then reused.
	 * 
	 * @param implementation the implementation name.
	 * 
	 * @return the factory of the given implementation.
	 * 
	 * @exception RuntimeException in the following cases:
	 *            <ul>
	 *            <li>There is no {@value FastCacheFactory#IMPLEMENTATION_PROP_PREFIX}<i>implementation</i> system property</li>
	 *            <li>The factory implementation class can not be found or be instanciated</li>
	 *            </ul>
	 */
	public static FastCacheFactory getInstance(String implementation) {
		// The lookup, property read and instantiation all run under the lock on the table.
		// Concurrent callers for the same name therefore create at most one factory.
		FastCacheFactory factory = null;
		String factoryProp;
		String className;
		synchronized (implementations) {
			// Hashtable rejects null keys, so a null implementation name throws
			// NullPointerException here.
			factory = (FastCacheFactory) implementations.get(implementation);
			if (factory != null)
				return factory;
			factoryProp = IMPLEMENTATION_PROP_PREFIX + implementation;
			// For example, the name "fastcache" reads the property
			// "com.caltarex.fc.FastCacheFactory.fastcache".
			className = System.getProperty(factoryProp);
			if (className == null)
				throw new RuntimeException(factoryProp + " is not set");
			try {
				// The class needs an accessible no-arg constructor. A missing class, a class of
				// the wrong type, or a constructor failure all become a RuntimeException.
				factory = (FastCacheFactory) Class.forName(className).newInstance();
				// A factory is cached only after it is created successfully, so a failed name is
				// tried again on the next call. This method never calls init on the factory.
				implementations.put(implementation, factory);
			} catch (Exception e) {
				throw new RuntimeException("Exception while instanciating FastCacheFactory for implementation " + implementation + " : " + e);
			}
			return factory;
		}
	}

	/**
	 * Returns the major version number of the current cache implementation.
	 * 
	 * @return A value corresponding to the major version number of the implementation.
	 */
	public abstract int getMajorVersion();

	/**
	 * Returns the minor version number of the current cache implementation.
	 * 
	 * @return A value corresponding to the minor version number of the implementation.
	 */
	public abstract int getMinorVersion();

	/**
	 * Returns the default port of a cache server, of a given implementation.
	 * 
	 * @return the default port of a cache server.
	 */
	public abstract int getDefaultPort();

	/**
	 * Initializes the factory.
	 */
	public abstract void init(String config, Tracer tracer, ThreadPool threadPool);

	/**
	 * Indicates if the cache is distributed at a cluster level.
	 */
	public abstract boolean isDistributed();

	/**
	 * Gets a FastCache instance for a given address.
	 * 
	 * @param fcAddress the address of the fastCache to connect to.
	 */
	public abstract FastCache getFastCache(FCAddress fcAddress);

	/**
	 * Creates and returns a new FastCache instance. It has exactly the same behavior as {@link #getFastCache(FCAddress)}, except that it creates and returns a new instance anyway.
	 * 
	 * @param fcAddress the address of the fastcache to connect to.
	 */
	public abstract FastCache newFastCache(FCAddress fcAddress);

	/**
	 * Gets the default FastCache instance for a given implementation. If you need to connect to multiple cache entry points, please use the {@link #getFastCache(FCAddress)} method.
	 */
	public abstract FastCache getDefaultFastCache();

	/*************************************************************************
	 * Data
	 *************************************************************************/

	/**
	 * The prefix to be used in a system propery for indicating the implementation of a Fastcache.
	 * 
	 * @see FastCacheFactory#getInstance(String)
	 */
	public static final String IMPLEMENTATION_PROP_PREFIX = "com.caltarex.fc.FastCacheFactory.";

	/**
	 * The naming service for FastCacheFactory implementations.
	 */
	private static Hashtable implementations = new Hashtable();

	/**
	 * Protected so that instances come only from subclasses, which getInstance creates by
	 * reflection.
	 */
	protected FastCacheFactory() {
	}
}
