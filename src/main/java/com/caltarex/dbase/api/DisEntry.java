/*
 * Serializable record of an entry's key, value and timer, where only the timer can change after
 * construction.
 */
package com.caltarex.dbase.api;

import java.io.Serializable;

/**
 * Internal data holder for an entry
 * 
 */
class DisEntry implements Serializable {

	DisEntry(byte[] key, byte[] value, int clientTimer) {
		// Both arrays are kept by reference, so caller changes show through the getters.
		this.key = key;
		this.value = value;
		this.timer = clientTimer;
	}

	public byte[] getKey() {
		return this.key;
	}

	public byte[] getValue() {
		return this.value;
	}

	public int getTimer() {
		return this.timer;
	}

	public void setTimer(int newTimer) {
		this.timer = newTimer;
	}

	private byte[] key = null;
	private byte[] value = null;
	private int timer = 0;

}
