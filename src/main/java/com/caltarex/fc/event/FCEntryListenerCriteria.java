package com.caltarex.fc.event;

/**
 * This object helps to make a distinction between fast cached objects, in order
 * to be notified of entry lifecycle events.
 */
public class FCEntryListenerCriteria
{
    /**
     * Bits of the get argument; GET_ALL is 3, asking for both timer and value.
     */
    public final static int GET_NONE = 0;
    public final static int GET_TIMER = 1;
    public final static int GET_VALUE = 2;
    public final static int GET_ALL = GET_TIMER | GET_VALUE;

    private int action;
    private int tableId;
    private byte[] key;
    private int events;

    /**
     * @param tableId the table identifier all events must be sent for
     * @param key the key of a table entry all events must be intercepted for
     * @param eventType which event must be intercepted for the given key ?
     * @param get whether the listener wants to get the entry timer or value ?
     */
    public FCEntryListenerCriteria(int tableId, byte[] key, int eventType, int get)
    {
        this.tableId = tableId;
        this.key = key;
        // A mask of entry event TYPE bits; for example, FCEntryExpireEvent.TYPE_ALL is 0x60.
        this.events = eventType;
        this.action = get;
    }

    public int getTableId()
    {
        return tableId;
    }

    public int getEvents()
    {
        return events;
    }

    public byte[] getKey()
    {
        return key;
    }

    public int getAction()
    {
        return action;
    }

    /**
     * Only the matching bit is tested, so any other bits in action are ignored.
     */
    public boolean doGetTimer()
    {
        return ((action & GET_TIMER) != 0);
    }

    public boolean doGetValue()
    {
        return ((action & GET_VALUE) != 0);
    }
}
