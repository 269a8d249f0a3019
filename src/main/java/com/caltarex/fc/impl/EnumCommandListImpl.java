/*
 * Holds the entries returned by one enumeration command in parallel arrays of keys, values and
 * timers. setSize allocates the arrays, setNextValue fills them in arrival order while loaded
 * counts them, and the indexed getters allow only loaded indexes. close asks the server to stop
 * when fewer entries arrived than announced.
 */
package com.caltarex.fc.impl;

import com.caltarex.fc.FCTimer;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.impl.cmd.EnumStopCommand;
import com.caltarex.mux.MuxConnection;

public class EnumCommandListImpl implements EnumCommand.List {

    private EnumCommand command;
    private int id;
    private int size;
    private int loaded = 0;

    private byte[][] keys;
    private byte[][] values;
    private FCTimer[] timers;
    private MuxConnection connection;
    private boolean closed = false;

    public EnumCommandListImpl(EnumCommand command, int id, MuxConnection connection) {
        this.command = command;
        this.id = id;
        this.connection = connection;
    }

    /**
     * Must run before set or setNextValue, since the arrays are null until then. Calling it again
     * drops the stored entries but keeps loaded.
     */
    public void setSize(int size) {
        this.size = size;
        keys = new byte[size][];
        values = new byte[size][];
        timers = new FCTimer[size];
    }

    public int getId() {
        return id;
    }

    public byte[][] getKeys() {
        return keys;
    }

    public byte[][] getValues() {
        return values;
    }
    
    public FCTimer[] getTimers(){
    	return this.timers;
    }

    public MuxConnection getMuxConnection() {
        return connection;
    }

    public EnumCommand getEnumCommand() {
        return command;
    }

    public int size() {
        return size;
    } 

    public int loaded() {
        return loaded;
    }

    public byte[] getKey(int i) {
        checkIndex(i);
        return keys[i];
    }

    public byte[] getValue(int i) {
        checkIndex(i);
        return values[i];
    }
    
    public FCTimer getFCTimer(int i){
    	checkIndex(i);
    	return timers[i];
    }

    /**
     * Clears the entry in place without changing loaded, so the index stays readable and returns
     * nulls.
     */
    public void discard(int i) {
        checkIndex(i);
        set(i, null, null, null);
    }

    public void discard() {
        for (int i = 0; i < loaded; i++)
            set(i, null, null, null);
    }

    public void close() {
        if (closed)
            return;
        // An EnumStopCommand is sent asynchronously, with no listener, only when the enumeration
        // was cut short. closed makes later calls do nothing.
        if (loaded != size) {
            FastCacheImpl.executeAsync(connection, new EnumStopCommand(command), null, null);
        }
        closed = true;
    }

    public void set(int i, byte[] key, byte[] value, FCTimer timer) {
        keys[i] = key;
        values[i] = value;
        timers[i] = timer;
    }

    /**
     * Post-increment: the third call fills index 2 and leaves loaded at 3.
     */
    public void setNextValue(byte[] key, byte[] value, FCTimer timer) {
        set(loaded++, key, value, timer);
    }

    /**
     * Only the upper bound is checked, and against loaded, not size.
     */
    private void checkIndex(int i) {
        if (i >= loaded)
            throw new IndexOutOfBoundsException("Index " + i + " not loaded (" + loaded + " loaded)");
    }
    
    /**
     * Copies size entries of this list and list.size() entries of the other into new arrays. size
     * grows but loaded does not, so the appended entries are reachable only through the array
     * getters.
     */
    public void add(EnumCommand.List list){
    	byte[][] keys = new byte[this.size+list.size()][];
        byte[][] values = new byte[this.size + list.size()][];
        FCTimer[] timers = new FCTimer[this.size + list.size()];

        System.arraycopy(this.keys, 0, keys, 0, this.size);
        System.arraycopy(list.getKeys(), 0, keys, this.size , list.size());
        
        System.arraycopy(this.values, 0, values, 0, this.size);
        System.arraycopy(list.getValues(), 0, values, this.size, list.size());
        
        System.arraycopy(this.timers, 0, timers, 0, this.size);
        System.arraycopy(list.getTimers(), 0, timers, this.size, list.size());
        
        this.size = this.size + list.size();
        this.keys = keys;
        this.values = values;
        this.timers = timers;
    }
}
