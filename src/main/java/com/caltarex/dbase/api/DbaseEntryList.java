package com.caltarex.dbase.api;

import java.util.Vector;

/**
 * Defines the object representing a list of database entries.
 */
public class DbaseEntryList {

	/**
	 * Instances are created and filled only within this package. Entries come from newEntry, which
	 * appends them to the list in order.
	 */
	DbaseEntryList() {
	}

	void setEntriesLeft(int val) {
		this.entriesLeft = val;
	}

	public int getEntriesLeft() {
		return this.entriesLeft;
	}

	/**
	 * Stays 0 until the package sets it.
	 */
	private int entriesLeft = 0;

	Entry newEntry() {
		Entry entry = new Entry();
		this.list.add(entry);
		return entry;
	}

	private Vector list = new Vector();

	/**
	 * Returns the number of entries in this list.
	 * 
	 * @return A number of entries
	 */
	public int getListSize() {
		return this.list.size();
	}

	/**
	 * This provides access to the list element.
	 * 
	 * @return The list of entries
	 */
	public Vector getList() {
		// Returns the live internal Vector, not a copy. Changes made through it show in the size
		// and in the accessors here.
		return this.list;
	}

	/**
	 * Returns an entry from the list at a given position. null is returned if
	 * no entry is available at the position.
	 * 
	 * @param position
	 *            The position of the desired entry
	 * @return The entry
	 */
	public Entry getEntryAt(int position) {
		try {
			// Any failure, such as an out-of-range position, yields null instead of an exception.
			return (Entry) this.list.elementAt(position);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the key of an entry operated from the list at a given position.
	 * null is returned if no key is available at the position.
	 * 
	 * @param position
	 *            The position of the desired entry
	 * @return The key
	 */
	public byte[] getKeyAt(int position) {
		try {
			return ((Entry) this.list.elementAt(position)).getKey();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the value of an entry from the list at a given position. null is
	 * returned if no value is available at the position.
	 * 
	 * @param position
	 *            The position of the desired entry
	 * @return The value
	 */
	public byte[] getValueAt(int position) {
		try {
			// null also results when the entry exists but its value was never set.
			return ((Entry) this.list.elementAt(position)).getValue();
		} catch (Exception ex) {
			return null;
		}
	}

	public class Entry {

		Entry() {
		}

		private byte[] key = null;

		void setKey(byte[] val) {
			this.key = val;
		}

		/**
		 * This provides access to the key of the entry
		 * 
		 * @return The key of the entry
		 */
		public byte[] getKey() {
			return this.key;
		}

		private byte[] value = null;

		void setValue(byte[] val) {
			this.value = val;
		}

		/**
		 * This provides access to the value of the entry.
		 * 
		 * @return The value of the entry
		 */
		public byte[] getValue() {
			return this.value;
		}
	}
}
