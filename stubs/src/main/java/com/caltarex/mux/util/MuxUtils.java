// Stand-in for the mux library's MuxUtils (an outside library that no registry serves): integers
// put into and read from byte arrays, big-endian when the last argument is true.
package com.caltarex.mux.util;

public class MuxUtils {

  private static void put(byte[] buf, int off, long value, int size, boolean bigEndian) {
    for (int i = 0; i < size; i++)
      buf[off + (bigEndian ? size - 1 - i : i)] = (byte) (value >> (8 * i));
  }

  private static long get(byte[] buf, int off, int size, boolean bigEndian) {
    long value = 0;
    for (int i = 0; i < size; i++)
      value |= (buf[off + (bigEndian ? size - 1 - i : i)] & 0xFFL) << (8 * i);
    return value;
  }

  public static void put_16(byte[] buf, int off, int value, boolean bigEndian) {
    put(buf, off, value, 2, bigEndian);
  }

  public static void put_32(byte[] buf, int off, int value, boolean bigEndian) {
    put(buf, off, value, 4, bigEndian);
  }

  public static void put_64(byte[] buf, int off, long value, boolean bigEndian) {
    put(buf, off, value, 8, bigEndian);
  }

  /** Unsigned, 0 to 0xFFFF. */
  public static int get_16(byte[] buf, int off, boolean bigEndian) {
    return (int) get(buf, off, 2, bigEndian);
  }

  public static int get_32(byte[] buf, int off, boolean bigEndian) {
    return (int) get(buf, off, 4, bigEndian);
  }

  public static long get_64(byte[] buf, int off, boolean bigEndian) {
    return get(buf, off, 8, bigEndian);
  }
}
