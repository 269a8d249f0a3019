/*
 * Holds an empty main method that does nothing when run.
 */
package com.caltarex.dbase.api;

public class GetTest {
  public static void main(String[] args) {
  }
}
