/*
 * Hands out byte arrays rounded up to one of eight fixed sizes and reuses arrays given back
 * through releaseByteArray. Each size has its own bounded stack, locked on its own Pool. Requests
 * above MAX_SIZE get a fresh exact-length array that is never pooled.
 */
package com.caltarex.dbase.api;

/**
 * Pools byte arrays of a few fixed sizes so they can be reused.
 */
class ByteArrayManager {

  private static final int MAX_SIZE = 65551;
  private static final int[] sizes = new int[] { 8, 32, 128, 512, 2048, 4096, 16384, MAX_SIZE };
  private static final int[] pool_sizes = new int[] { 100, 100, 100, 50, 50, 20, 20, 10 };
  private static final Pool[] pools = new Pool[sizes.length];
  // maps a requested length to the index of the smallest pooled size that fits it
  private static final int[] map = new int[MAX_SIZE + 1];

  static {
    init();
  }

  private static void init() {
    int i = 0;
    // A length up to and including a pooled size maps to that size's index, so 0-8 map to 0 and
    // 9-32 to 1. A request for 100 maps to 2 and gets 128 bytes.
    for (int j = 0; j < map.length; j++) {
      map[j] = i;
      if (j == sizes[i])
        i++;
    }
    for (int k = 0; k < sizes.length; k++)
      pools[k] = new Pool(pool_sizes[k]);
  }

  static byte[] getByteArray(int size) {
    if (size > MAX_SIZE)
      return new byte[size];
    int i = map[size];
    Pool pool = pools[i];
    synchronized (pool) {
      if (pool.size != 0) {
        pool.size--;
        byte[] bb = pool.arrays[pool.size];
        pool.arrays[pool.size] = null;
        return bb;
      }
    }
    // An empty pool allocates the pooled size, not the requested one.
    return new byte[sizes[i]];
  }

  static void releaseByteArray(byte[] arr) {
    if (arr == null)
      return;
    int len = arr.length;
    if (len > MAX_SIZE)
      return;
    int i = map[len];
    if (sizes[i] != len)
      return;
    Pool pool = pools[i];
    synchronized (pool) {
      // A full pool drops the array.
      if (pool.size == pool.arrays.length)
        return;
      pool.arrays[pool.size++] = arr;
    }
  }

  private static class Pool {
    byte[][] arrays;
    int size;

    Pool(int poolSize) {
      this.arrays = new byte[poolSize][];
      this.size = 0;
    }
  }

}
