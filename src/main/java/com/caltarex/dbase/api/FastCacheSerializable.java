package com.caltarex.dbase.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The FastCacheSerializable interface is used to indicate that the object
 * implementing it can be stored a the value part of an entry in the in-memory
 * database. When the value object of the entry is of one of these classes, the
 * entry is said to be <i>serialized </i>.
 */
public interface FastCacheSerializable {

  /**
   * This method is used internally to serialize the object to the database.
   * 
   * @param out
   *          the <code>DataOutput</code> stream in which data is written
   * @exception IOException
   */
  void writeToDbase(DataOutput out) throws IOException;

  /**
   * This method is used internally to unserialize the object from the database.
   * 
   * @param in
   *          the <code>DataInput</code> stream containing the serialized data
   * @exception IOException
   */
  void readFromDbase(DataInput in) throws IOException;

}
