/*
 * Holds one shared empty byte array, which commands substitute for null values.
 */
package com.caltarex.fc;

/**
 * Utility class
 */
public class FCUtils {

    public final static byte[] BLANK = new byte[0];

    /**
     * Private, so no instances can be created outside this class.
     */
    private FCUtils() {
    }

}
