/*
 * Forwards FC connection-state events to an FCEventCallBack. init loads the factory class named by
 * the environment.FCDBIMPLEMENT key, with no default class, once under a class lock, and keeps the
 * default cache in a static field. activateFCEventListener must run after init. It registers a
 * Listener whose fcEvent hands connect, disconnect and master-change events to the callback
 * together with the caller's FastCache.
 */
package com.caltarex.dbase.api;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.fc.FastCacheFactory;
import com.caltarex.fc.event.FCConnectEvent;
import com.caltarex.fc.event.FCDisconnectEvent;
import com.caltarex.fc.event.FCEvent;
import com.caltarex.fc.event.FCEventCallBack;
import com.caltarex.fc.event.FCEventListener;
import com.caltarex.fc.event.FCMasterChangeEvent;

public class FastCacheFcEventDispatch implements FCConstants {
	private static volatile boolean ready = false;
	private static com.caltarex.fc.FastCache fc = null;
	private static final String ENVIRONMENT_FILE = "environment.properties";
	private static final String FCDB_IMPLEMENT_CLASS = "environment.FCDBIMPLEMENT";
	
	private FastCacheFcEventDispatch() {
	}
	
	public static void init(String name) throws FastCacheException {
		if (ready) return;
		synchronized(FastCacheFcEventDispatch.class) {
			if (ready) return;
			try {
				Config config = new Config (ENVIRONMENT_FILE);
				FastCacheFactory factory = (FastCacheFactory)Class.forName(config.getString(FCDB_IMPLEMENT_CLASS)).newInstance();
				factory.init(name,null,null);
			} catch (Throwable t) {
				ready = false;
				fc = null;
				throw new FastCacheException(FC_ADDRESS,t);
			}
			fc = FastCacheFactory.getInstance("FastCache").getDefaultFastCache();
			ready = true;
		}
	}
	
	public static void init() throws FastCacheException {
		init("FastCacheFcEventDispatch");
	}

	/*****************************************************************************
	 * Allows to get information over database state changes.
	 ****************************************************************************/
	public static Listener activateFCEventListener(FastCache fc, FCEventCallBack fcb) {
		Listener listener = new Listener(fc, fcb);
		// -1 is used in the listener name when no FastCache is given.
		int fastcacheid = -1;
		if (fc != null) {
			fastcacheid = fc.getId();
		}
		try {
			String name = "FastCacheFcEventDispatch#" + fastcacheid;
			/** Listen to database events */
			listener.eventListenerId = FastCacheFcEventDispatch.fc.addFCEventListener(name, listener);
		} catch (Exception e) {
			e.printStackTrace();
			// On a registration failure null is returned.
			listener = null;
		}
		return listener;
	}
	
	private static class Listener implements FCEventListener {
		protected FastCache fCache;
		protected int eventListenerId;
		protected FCEventCallBack fcb;

		protected Listener(FastCache fc, FCEventCallBack fcb) {
			this.fCache = fc;
			this.fcb = fcb;
		}

		/**
		 * Each test is independent, so an event matching none of the three types is ignored.
		 */
		public void fcEvent(FCEvent e) {
			if(e instanceof FCDisconnectEvent)
				fcb.fcDisconnectionEvent(this.fCache,(FCDisconnectEvent)e);
			if(e instanceof FCMasterChangeEvent)
				fcb.fcMasterChangeEvent(this.fCache,(FCMasterChangeEvent)e);
			if(e instanceof FCConnectEvent)
				fcb.fcConnectionEvent(this.fCache,(FCConnectEvent)e);
		}

		/**
		 * Unregisters from the static shared cache, not from fCache.
		 */
		public void close() {
			fc.removeFCEventListener(eventListenerId);
		}
	}
}
