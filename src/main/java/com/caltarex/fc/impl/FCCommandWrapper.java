/*
 * Carries one FastCache command over a mux connection and delivers its reply. runSync hands the
 * wrapper to the connection's MuxClientManager to wait on; runAsync parks it in the connection's
 * async table under its id and sends. notify finds the wrapper by the reply header's session id,
 * deserializes into the command, then wakes the waiter or calls the listener. muxClosed empties
 * both paths when the connection drops.
 */
package com.caltarex.fc.impl;

import alcatel.tess.hometop.gateways.utils.LongHashtable;

import com.caltarex.fc.FCCommand;
import com.caltarex.fc.FCException;
import com.caltarex.fc.FastCache;
import com.caltarex.fc.cmd.EnumCommand;
import com.caltarex.fc.event.FCCommandListener;
import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.MuxHeaderV0;
import com.caltarex.mux.MuxHeaderV3;
import com.caltarex.mux.util.MuxClient;

import java.util.Enumeration;
import java.util.Vector;

public class FCCommandWrapper extends MuxClient {
   
	public static final long TIMEOUT = 30000; // 30s timeout
	
	private MuxConnection connection;
    private FCCommand command;
    private FCCommandListener listener;
    private String sessionId;
	private int exc = 0;
	
	public FCCommandWrapper(MuxConnection connection, FCCommand command, FCCommandListener listener, String sessionId) {
		// Whether a listener is given picks the id generator, and notify later tells sync from
		// async replies by that id.
		super(listener != null ? Utils.getAsyncNextId() : Utils.getSyncNextId(), TIMEOUT);
		this.connection = connection;
		this.command = command;
		this.listener = listener;
		this.sessionId = sessionId;
	}

	// run it synchronously
	public int runSync() {
		// A failed run keeps any code already set, such as an unsupported command, and otherwise
		// reports EXC_CONNECTION. A success returns the deserialization code, where 0 means ok.
		if (!Utils.getMuxClientManager(connection).runMuxClient(this))
			if (exc == 0)
				exc = FCException.EXC_CONNECTION;
		return exc;
	}
	
	// run it asynchronously
	public int runAsync() {
		LongHashtable asyncClients = Utils.getAsyncClients(connection);
        if (listener != null) {
            synchronized (asyncClients) {
                // Registered before sending, so a reply that arrives right after the send still
                // finds the wrapper.
                asyncClients.put(id, this);
            }
        }
        if (sendMuxData())
			return 0;
		// Not sent: the caller reports the failure, unless muxClosed has already taken the entry.
		synchronized (asyncClients) {
			// If the entry is already gone, notify or muxClosed has taken the command, so 0 is
			// returned to avoid reporting it twice. Without a listener nothing was registered and
			// the failure code is returned.
			if (listener != null && asyncClients.remove(id) == null)
				return 0;
		}
		return exc == 0 ? FCException.EXC_CONNECTION : exc;
	}

	// serialize the command and send it over mux
	public boolean sendMuxData() {
		MuxHeaderV3 header = new MuxHeaderV3();
		byte[] bytes = FCCommandSerializer.serialize(id, header, command);
		if (bytes == null) {
			// The serializer knows no such command type.
			exc = FCException.EXC_UNSUPPORTED_CMD;
			return false;
		}
		return connection.sendMuxData(header, bytes, 0, bytes.length, false);
	}
	
	public boolean resume(MuxHeaderV0 header, byte[] datas, int offset, int length, boolean sync) {
		if (sync) {
			// Under the lock, a cancelled waiter is not resumed and its command is left untouched.
			synchronized (lock) {
				if (canceled)
					return false;
				exc = FCCommandSerializer.deserialize(command, header, datas, offset, length);
				return super.resume();
			}
		} else {
			exc = FCCommandSerializer.deserialize(command, header, datas, offset, length);
			return exc == 0;
		}
	}
	
	public static void notify(FastCache instance, MuxConnection connection, MuxHeaderV0 header, byte[] datas, int offset, int length) {
        long seedId = header.getSessionId();
        // Sync ids are resumed through the manager. Async ids are removed under the table lock, so
        // each reply is dispatched at most once.
        if (Utils.isSyncId(seedId)) {
        	MuxClient mc = Utils.getMuxClientManager(connection).getMuxClient(seedId);
        	if (mc == null)
        		return; // disconnect ?
        	((FCCommandWrapper) mc).resume(header, datas, offset, length, true);
        } else {
        	LongHashtable asyncClients = Utils.getAsyncClients(connection);
        	Object o = null;
            synchronized (asyncClients) {
                o = asyncClients.remove(seedId);
            }
            if (o == null)
            	return; // disconnect ?
            FCCommandWrapper mc = (FCCommandWrapper)o;
            if (mc.resume(header, datas, offset, length, false))
            	Utils.dispatchCompleted(mc.listener, mc.sessionId, instance, mc.command);
            else
            	Utils.dispatchFailed(mc.listener, mc.sessionId, instance, mc.command, new FCException(mc.exc));
        }
	}

    /**
     * Cancels sync waiters and takes the pending async commands out of the table. When reconnected,
     * they are re-executed, except enumerations. Those, and everything when not reconnected, fail
     * with code 2.
     */
    public static void muxClosed(FastCache instance, MuxConnection connection, boolean reconnected) {
        Utils.getMuxClientManager(connection).cancelMuxClients();
		LongHashtable asyncClients = Utils.getAsyncClients(connection);
		Vector pending = new Vector();
		synchronized (asyncClients) {
			// The table is copied and cleared under its lock; re-executions and failure callbacks
			// run after the lock is released.
			for (Enumeration all = asyncClients.elements(); all.hasMoreElements();)
				pending.add(all.nextElement());
			asyncClients.clear();
		}
		Enumeration e = pending.elements();
		while (e.hasMoreElements()) {
			FCCommandWrapper mc = (FCCommandWrapper)e.nextElement();
			// Enumerations are failed even after a reconnect. Other commands go back through
			// instance.execute with their original listener and session.
			if (reconnected && !(mc.command instanceof EnumCommand))
				instance.execute(mc.command, mc.listener, mc.sessionId);
			else {
				mc.exc = FCException.EXC_CONNECTION;
				Utils.dispatchFailed(mc.listener, mc.sessionId, instance, mc.command, new FCException(mc.exc));
			}
		}
    }

}
