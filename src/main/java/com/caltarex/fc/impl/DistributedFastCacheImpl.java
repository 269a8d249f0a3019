/*
 * Routes FastCache calls across a fixed array of connections. Commands on configured distributed
 * tables that carry a key go to a node chosen by consistent hashing; everything else goes to slot
 * 0. The constructor fills class-wide tables (the distributed table ids and a sorted ring of
 * MD5-derived points per node), which selectInstance and getNodeForKey read on every call.
 * Listener registrations fan out to one or more slots and are kept under a single generated id
 * mapped to per-slot ids, which the remove methods later look up and drop.
 */
package com.caltarex.fc.impl;

import com.caltarex.fc.FCAddress;
import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.event.FCCommandListener;
import com.caltarex.fc.event.FCEntryEvent;
import com.caltarex.fc.event.FCEntryListener;
import com.caltarex.fc.event.FCEntryListenerCriteria;
import com.caltarex.fc.event.FCEventListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class DistributedFastCacheImpl implements FastCache {
	/**
	 * Last listener id handed out. It is class-wide, so ids are unique across all instances.
	 */
	private static int seed = 0;
	private String clientName;
	private FastCache[] instances;

	/**
	 * Class-wide: each constructed instance appends its table ids here, and all instances route by
	 * the same set.
	 */
	private static Vector<Integer> distributedTableIds = new Vector<Integer>();

	/**
	 * Ring of hash points to nodes. Each non-null node in slots 1..n owns virtualNodeCnt+1 points,
	 * and slot 0 is never on it.
	 */
	private static TreeMap<Long, FastCache> distributedNodeMap = new TreeMap<Long, FastCache>();

	/**
	 * Maps a returned listener id to an array indexed like instances. Each entry holds that slot's
	 * own listener id, or 0 where nothing was registered.
	 */
	private static HashMap<Integer, int[]> listenerIds = new HashMap<Integer, int[]>();

	private Integer virtualNodeCnt = 0;

	/**
	 * When true, session routing hashes the session id instead of the key, so all commands of one
	 * session reach the same node.
	 */
	private static boolean sessionConsistent = false;

	DistributedFastCacheImpl(String clientName, FastCache[] instances,
			String[] distributedTables, int virtualNodeCnt,
			boolean sessionConsistent) {
		this.clientName = clientName;
		this.instances = instances;
		this.virtualNodeCnt = virtualNodeCnt;
		this.sessionConsistent = sessionConsistent;

		// Each entry must parse as an int; a non-numeric id throws NumberFormatException out of
		// the constructor.
		for (int i = 0; i < distributedTables.length; i++) {
			distributedTableIds.add(Integer.parseInt(distributedTables[i]));
		}

		// Starts at 1 so slot 0 stays off the ring. Null slots get no points, so keys near them
		// fall to the next point.
		for (int i = 1; i < this.instances.length; i++) {
			if (null != this.instances[i]) {
				addVirNode(this.instances[i]);
			}
		}
	}

	private void addVirNode(FastCache instance) {
		// The bound is inclusive: virtualNodeCnt 3 adds points for the address followed by 0
		// through 3, four in all. If two points hash alike, the later put wins.
		for (int i = 0; i <= virtualNodeCnt; i++) {
			Long key = hash(instance.getFCAddress().toString() + i);
			distributedNodeMap.put(key, instance);
		}
	}

	/* ---- getting datas ---- */

	/**
	 * Returns the Client Name
	 */
	public String getClientName() {
		return clientName;
	}

	/**
	 * Returns the Implementation name - FastCache
	 */
	public String getImplementation() {
		return "FastCache";
	}

	public int getMajorVersion() {
		return Utils.getMajorVersion();
	}

	public int getMinorVersion() {
		return Utils.getMinorVersion();
	}

	public FCAddress getFCAddress() {
		return instances[0].getFCAddress();
	}

	public Vector getFCInstances() {
		Vector ret = new Vector();
		for (int i = 0; i < instances.length; i++) {
			ret.add(instances[i]);
		}
		return ret;
	}

	/**
	 * Returns true only if all instances are connected (can serve requests)
	 */
	public boolean isConnected() {
		for (int i = 0; i < instances.length; i++) {
			// A null slot counts as disconnected, so one failed node makes the whole cache report
			// false.
			if (instances[i] == null || !instances[i].isConnected())
				return false;
		}
		return true;
	}

	/**
	 * Disconnects all instances.
	 */
	public void disconnect() {
		for (int i = 0; i < instances.length; i++) {
			if (instances[i] != null)
				instances[i].disconnect();
		}
	}

	/**
	 * execute cmd asynchronously.
	 */
	public void execute(FCCommand cmd, FCCommandListener listener, String sessionId) {
		// A missing target is reported to the listener as EXC_CONNECTION instead of being thrown.
		FastCache instance = sessionId == null ? selectInstance(cmd) : selectInstance(cmd, sessionId);
		if (null == instance) {
			Utils.dispatchFailed(listener, sessionId, this, cmd,
					new FCException(FCException.EXC_CONNECTION));
			return;
		}
		instance.execute(cmd, listener, sessionId);
	}

	/**
	 * execute cmd asynchronously.
	 */
	public void execute(FCCommand cmd, FCCommandListener listener) {
		execute(cmd, listener, null);
	}

	/**
	 * Executes cmd synchronously. Return the result (true/false), or throws an
	 * FCException.
	 */
	public boolean execute(FCCommand cmd) throws FCException {
		FastCache instance = selectInstance(cmd);
		if (null == instance) {
			throw new FCException(FCException.EXC_CONNECTION);
		}
		return instance.execute(cmd);
	}

	/**
	 * Adds a FCEntryListener to the instance selected by the criteria.
	 */
	public synchronized int addFCEntryListener(String sessionId,
			FCEntryListener listener, FCEntryListenerCriteria criteria)
			throws FCException {
		// Only the slot holding the selected node gets a nonzero id. The others stay 0 and are
		// skipped on removal.
		int[] ids = new int[instances.length];
		FastCache instance = selectInstance(criteria);
		for (int i = 0; i < instances.length; i++) {
			if (instance == instances[i]) {
				ids[i] = instance.addFCEntryListener(sessionId, listener,
						criteria);
			}

		}
		return saveListenerIds(ids);
	}

	/**
	 * Adds a FCEventListener to all connected instances.
	 */
	public synchronized int addFCEventListener(String sessionId, FCEventListener listener) {
		int[] ids = new int[instances.length];
		for (int i = 0; i < instances.length; i++) {
			FastCache instance = instances[i];
			try {
				// Null or disconnected slots are skipped and a failing registration is printed;
				// both leave 0 for that slot.
				if (instance != null && instance.isConnected())
					ids[i] = instance.addFCEventListener(sessionId, listener);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return saveListenerIds(ids);
	}

	/**
	 * Adds a FCTableListener to all instances.
	 */
	public synchronized int addFCTableListener(String sessionId, FCEntryListener listener,
			FCEntryListenerCriteria[] criteria) throws FCException {
		return addFCTableListener(true, sessionId, listener, criteria);
	}

	/**
	 * Adds a FCTableListener to all instances, or only to the first one.
	 * 
	 * @param allNodes
	 *            -whether adds the listeners to all nodes.
	 */
	public synchronized int addFCTableListener(boolean allNodes, String sessionId,
			final FCEntryListener listener, FCEntryListenerCriteria[] criteria)
			throws FCException {
		int[] ids = new int[instances.length];
		try {
			for (int i = 0; i < instances.length; i++) {
				// With allNodes false only slot 0 is registered, and its wrapper still drops
				// distributed-table events.
				if (!allNodes) {
					if (i >= 1) {
						break;
					}
				}
				FastCache instance = instances[i];
				// The criteria are copied into a fresh array for each slot. An empty criteria
				// array registers nothing anywhere, yet an id is still returned.
				ArrayList _criterias = new ArrayList(criteria.length);
				for (int criteriaIndex = 0; criteriaIndex < criteria.length; criteriaIndex++) {
					_criterias.add(criteria[criteriaIndex]);
				}

				// the first instance only reports non-distributed tables, the
				// other instances only distributed ones
				if (i == 0) {
					if (_criterias.size() > 0) {
						FCEntryListenerCriteria[] matchCriterias = new FCEntryListenerCriteria[_criterias
								.size()];
						_criterias.toArray(matchCriterias);
						if (null != instance) {
							ids[i] = instance.addFCTableListener(sessionId,
									new FCEntryListener() {
										public void fcEntryEvent(
												FCEntryEvent event) {
											if (!getDistributedTableIds()
													.contains(
															event.getTableId())) {
												listener.fcEntryEvent(event);
											}
										}
									}, matchCriterias);
						}
					}
				} else {
					if (_criterias.size() > 0) {
						FCEntryListenerCriteria[] matchCriterias = new FCEntryListenerCriteria[_criterias
								.size()];
						_criterias.toArray(matchCriterias);
						if (null != instance) {
							ids[i] = instance.addFCTableListener(sessionId,
									new FCEntryListener() {
										public void fcEntryEvent(
												FCEntryEvent event) {
											if (getDistributedTableIds()
													.contains(
															event.getTableId())) {
												listener.fcEntryEvent(event);
											}
										}
									}, matchCriterias);
						}
					}
				}
			}
		} catch (com.caltarex.fc.FCException e) {

			// On a failure part-way through, the ids registered so far are still saved. For a
			// compatibility listener, that id is stored on it so those registrations can be
			// removed, before the exception is rethrown.
			if (listener instanceof com.caltarex.dbase.api.FastCacheCompatibility.Listener) {
				com.caltarex.dbase.api.FastCacheCompatibility.Listener backwardEntryListener = 
					(com.caltarex.dbase.api.FastCacheCompatibility.Listener) listener;
				backwardEntryListener.entryListenerId = saveListenerIds(ids);
			}
			throw e;
		}

		return saveListenerIds(ids);
	}

	/**
	 * Removes a FCEntryListener from all instances.
	 */
	public synchronized void removeFCEntryListener(int id) {
		// The id is taken out of the map as it is read, and slots holding 0 were never registered,
		// so they are skipped.
		int[] removeIds = removeListenerId(id);
		for (int i = 0; i < instances.length; i++) {
			if (0 != removeIds[i]) {
				instances[i].removeFCEntryListener(removeIds[i]);
			}
		}
	}

	/**
	 * Removes a FCEventListener from all instances.
	 */
	public synchronized void removeFCEventListener(int id) {
		int[] removeIds = removeListenerId(id);
		for (int i = 0; i < instances.length; i++) {
			if (0 != removeIds[i]) {
				instances[i].removeFCEventListener(removeIds[i]);
			}
		}
	}

	/**
	 * Removes a FCTableListener from all instances.
	 */
	public synchronized void removeFCTableListener(int id) {
		int[] removeIds = removeListenerId(id);
		for (int i = 0; i < instances.length; i++) {
			if (0 != removeIds[i]) {
				instances[i].removeFCTableListener(removeIds[i]);
			}
		}
	}

	/**
	 * Returns the distributedFastCache state as a String.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("DistributedFastCacheImpl {");
		buffer.append("\n\tmember = [");
		for (int i = 0; i < instances.length; i++) {
			if (null != instances[i]) {
				buffer.append("\n\t\t").append(instances[i].toString());
			}
		}
		buffer.append("\n}");
		return buffer.toString();
	}

	/**
	 * List all the instances
	 */
	public Enumeration listInstances() {
		// Includes null slots, as getFCInstances does.
		return Collections.enumeration(Arrays.asList(instances));
	}

	private FastCache selectInstance(FCCommand cmd) {
		// Unlisted tables, and listed tables with a null key, go to slot 0.
		if (distributedTableIds.contains(cmd.getTableId())) {
			if (cmd.getKey() != null) {
				return getNodeForKey(cmd);
			} else {
				return instances[0];
			}
		} else {
			return instances[0];
		}

	}

	private FastCache selectInstance(FCCommand cmd, String sessionId) {
		if (distributedTableIds.contains(cmd.getTableId())) {
			if (cmd.getKey() != null) {
				return getNodeForKey(cmd, sessionId);
			} else {
				return instances[0];
			}
		} else {
			return instances[0];
		}

	}

	private FastCache selectInstance(FCEntryListenerCriteria criteria) {
		if (distributedTableIds.contains(criteria.getTableId())) {
			if (criteria.getKey() != null) {
				return getNodeForKey(criteria);
			} else {
				return instances[0];
			}
		} else {
			return instances[0];
		}

	}

	/**
	 * Picks the first ring point at or above the key's hash, wrapping to the lowest point past the
	 * end. With points 100 and 500, hash 300 goes to 500 and hash 600 wraps to 100.
	 */
	private static FastCache getNodeForKey(FCCommand cmd) {
		Long hashVal = hash(new String(cmd.getKey()));
		if (!distributedNodeMap.containsKey(hashVal)) {
			SortedMap<Long, FastCache> tail = distributedNodeMap.tailMap(hashVal);
			if (tail.isEmpty()) {
				hashVal = distributedNodeMap.firstKey();
			} else {
				hashVal = tail.firstKey();
			}
		}
		return distributedNodeMap.get(hashVal);
	}

	private static FastCache getNodeForKey(FCCommand cmd, String sessionId) {
		Long hashVal = null;
		if (sessionConsistent) {
			hashVal = hash(sessionId);
		} else {
			hashVal = hash(new String(cmd.getKey()));
		}
		if (!distributedNodeMap.containsKey(hashVal)) {
			SortedMap<Long, FastCache> tail = distributedNodeMap.tailMap(hashVal);
			if (tail.isEmpty()) {
				hashVal = distributedNodeMap.firstKey();
			} else {
				hashVal = tail.firstKey();
			}
		}
		return distributedNodeMap.get(hashVal);
	}

	private static FastCache getNodeForKey(FCEntryListenerCriteria criteria) {
		Long hashVal = hash(new String(criteria.getKey()));
		if (!distributedNodeMap.containsKey(hashVal)) {
			SortedMap<Long, FastCache> tail = distributedNodeMap.tailMap(hashVal);
			if (tail.isEmpty()) {
				hashVal = distributedNodeMap.firstKey();
			} else {
				hashVal = tail.firstKey();
			}
		}
		return distributedNodeMap.get(hashVal);
	}

	private int saveListenerIds(int[] ids) {
		int id = generateListenerId();
		listenerIds.put(id, ids);
		return id;
	}

	private int[] removeListenerId(int id) {
		return listenerIds.remove(id);
	}

	/**
	 * Generates a positive listener id from a class-wide counter.
	 */
	private int generateListenerId() {
		synchronized (DistributedFastCacheImpl.class) {
			seed = seed + 1;
			// When the counter overflows past Integer.MAX_VALUE it turns negative and restarts at
			// 1, so ids stay positive and never 0.
			if (seed < 0)
				seed = 1;
			return seed;
		}
	}

	/**
	 * Takes the MD5 digest of the string's default-charset bytes and reads digest bytes 0..3
	 * little-endian as an unsigned 32-bit value. For example, leading bytes 01 02 03 04 give
	 * 0x04030201.
	 */
	public static long hash(String key) {
		long hashCode = 0L;
		byte[] bkey = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			bkey = md5.digest(key.getBytes());
			hashCode = ((long) (bkey[3] & 0xFF) << 24)
					| ((long) (bkey[2] & 0xFF) << 16)
					| ((long) (bkey[1] & 0xFF) << 8) | (bkey[0] & 0xFF);
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, the error is printed and the hash is 0.
			e.printStackTrace();
		}
		return hashCode & 0x0FFFFFFFFL;
	}

	/**
	 * Returns the ids of the distributed tables.
	 */
	public Vector<Integer> getDistributedTableIds() {
		// Returns the live class-wide vector that routing and the table-listener filters also
		// read.
		return distributedTableIds;
	}

	/**
	 * Executes cmd synchronously on the node selected by the session id.
	 */
	public boolean execute(FCCommand cmd, String sessionId) throws FCException {
		// Picks the node as the async session form does, then runs that node's plain synchronous
		// execute, so the session id only chooses the node.
		FastCache instance = selectInstance(cmd, sessionId);
		if (null == instance) {
			throw new FCException(FCException.EXC_CONNECTION);
		}
		return instance.execute(cmd);
	}

}
