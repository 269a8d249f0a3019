package com.caltarex.fc;

import com.caltarex.fc.event.FCCommandListener;
import com.caltarex.fc.event.FCEntryListener;
import com.caltarex.fc.event.FCEntryListenerCriteria;
import com.caltarex.fc.event.FCEventListener;

import java.util.Vector;

/**
 * The FastCache is the interface of a cache cluster client. 
 * It allows acccessing the cache to get informations from it, or to apply some updates.
 * <P>
 * It is obtained from a {@link FastCacheFactory implementation}, 
 * using the {@link FastCacheFactory#getFastCache(FCAddress)} , 
 * {@link FastCacheFactory#newFastCache(FCAddress)} or 
 * {@link FastCacheFactory#getDefaultFastCache()} methods.
 * </P>
 *
 * <P>The client gives commands to the cache by calling one of the <code>execute()</code> methods.
 * Commands are sub-classes of {@link FCCommand}.
 * </P>
 *
 * @see FCCommand
 * @see FastCacheFactory
 */
public interface FastCache {

	/*****************************************************************************
	 * Implementation specific informations
	 *****************************************************************************/

	 /**
	  * Returns the Implementation type implemented by this instance. 
	  * This value should be equal to the value specified when obtaining an instance using {@link FastCacheFactory#getInstance}.
	  *
	  * @see FastCacheFactory
	  */
	 String getImplementation();

	/**
	 * Returns the major version number of the current cache implementation. 
	 *
	 * @return A value corresponding to the major version number of the implementation.
	 */
	int getMajorVersion();

	/**
	 * Returns the minor version number of the current cache implementation. 
	 *
	 * @return A value corresponding to the minor version number of the implementation.
	 */
	int getMinorVersion();

	/**
	 * Return the name of this cache client. 
	 *
	 * @return the name of this cache client.
	 */
	String getClientName();

	/*****************************************************************************
	 * Connection
	 *****************************************************************************/

	 /**
		* Returns the address associated to this instance.
		*
		* @return the address which was given during its creation.
		*/
	 FCAddress getFCAddress();

	 /**	
		* Return the list of FCInstances known by this cache. Not all instances are necessarily active.
		*/
	 Vector getFCInstances();

	 /**
		* Returns if the cache is connected to server. 
		*/
	 boolean isConnected();

	 /**
	  * Close all the connections to the cache. You should not try to submit any command afterwards.
	  */
	 void disconnect();


	/*****************************************************************************
	 * Listener API
	 *****************************************************************************/

	/**
	 * Sets an entry listener on the cache. The listener will be notified when operation corresponding to the specified criteria are executed on the cache.
	 *
	 * @param name A name identifying the listener for monitoring purposes.
	 * @param listener the entry listener to add to the cache.
	 * @param criteria the criteria for the entry operations to be notified.
	 *
	 * @return An Id identifying the added listener.
	 *
	 * @exception FCException if the listener could not be added.
	 *
	 * @see FCEntryListener
	 * @see #removeFCEntryListener
	 */
	int addFCEntryListener(String name, FCEntryListener listener, FCEntryListenerCriteria criteria)
	throws FCException;

	/**
	 * Sets an entry listener to listen on a total table. The listener will be notified when operation corresponding to the specified criteria are executed on any entry into the given table.
	 *
	 * @param name A name identifying the listener for monitoring purposes.
	 * @param listener the entry listener to add to the cache.
	 * @param criteria the criteria for the entry operations to be notified.
	 *
	 * @return An Id identifying the added listener.
	 *
	 * @exception FCException if the listener could not be added.
	 *
	 * @see FCEntryListener
	 * @see #removeFCTableListener
	 */
	int addFCTableListener(String name, FCEntryListener listener, FCEntryListenerCriteria[] criteria)
	throws FCException;

	/**
	 * Sets an event listener on the cache. Such listeners are notified of cache events.
	 *
	 * @param name A name identifying the listener.
	 * @param listener the event listener to set.
	 * @return An Id identifying the added listener.
	 * @see FCEventListener
	 * @see #removeFCEventListener
	 */
	int addFCEventListener(String name, FCEventListener listener);
	
	/**
	 * Removes an entry listener previously set.
	 *
	 * @param id the id of the listener (returned by {@link #addFCEntryListener}).
	 *
	 * @see FCEntryListener
	 * @see #addFCEntryListener
	 */
	 void removeFCEntryListener(int id);

	/**
	 * Removes an table listener previously set.
	 *
	 * @param id the id of the listener (returned by {@link #addFCTableListener}).
	 *
	 * @see FCEntryListener
	 * @see #addFCTableListener
	 */
	 void removeFCTableListener(int id);

	/**
	 * Removes an event listener previously set.
	 *
	 * @param id the id of the listener (returned by {@link #addFCEventListener}).
	 *
	 * @see FCEventListener
	 * @see #addFCEventListener
	 */
	 void removeFCEventListener(int id);


	/*****************************************************************************
	 * Commands
	 *****************************************************************************/

	/**
	 * Executes any {@link FCCommand command} from this FastCache handler asynchronously.
	 * When the command is executed, you can {@link FCCommand#hasCompleted check} if this command has effectively succeeded or not.
	 *
	 * @param command the command to be sent to the cache server for execution.
	 * @param listener the listener that will be notified when the command has completed.
	 *
	 * @see FCCommand
	 * @see FCCommandListener
	 */
	void execute(FCCommand command, FCCommandListener listener);

	/**
	 * Executes any {@link FCCommand command} from this FastCache handler asynchronously.
	 * When the command is executed, you can {@link FCCommand#hasCompleted check} if this command has effectively succeeded or not.
	 *
	 * @param command the command to be sent to the cache server for execution.
	 * @param listener the listener that will be notified when the command has completed.
	 * @param threadPoolName the name of the thread pool that will be used to notify the listener of the result of the command.
	 *
	 * @see FCCommand
	 * @see FCCommandListener
	 */
	void execute(FCCommand command, FCCommandListener listener, String threadPoolName);

	/**
	 * Executes any {@link FCCommand command} from this FastCache handler synchronously.
	 *
	 * @param command the command to be sent to the cache server for execution.
	 * @return <code>true</code> if the command has succeeded, <code>false</code> otherwise.
	 *
	 * @exception FCException if the command could not perform.
	 *
	 * @see FCCommand
	 */
	boolean execute(FCCommand command)
	throws FCException;


	/**
	 * Executes any {@link FCCommand command} from this FastCache handler synchronously.
	 *
	 * @param command the command to be sent to the cache server for execution.
	 * @param name the name of the thread pool that will be used to execute the command. 
	 * @return <code>true</code> if the command has succeeded, <code>false</code> otherwise.
	 *
	 * @exception FCException if the command could not perform.
	 *
	 * @see FCCommand
	 */
	boolean execute(FCCommand command, String name)
	throws FCException;


  /**
   * Returns a list of all all known tableIds in this cache.
   * @return A Vector with all tableIds
   */
  Vector<Integer> getDistributedTableIds();

}
