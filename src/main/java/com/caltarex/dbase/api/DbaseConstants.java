package com.caltarex.dbase.api;

/**
 * Defines global constants required by the Dbase API classes.
 */

public interface DbaseConstants {

        // Table identifiers
        public final int DB_APPIDS_ID = 0;
        public final int DB_SYSAUTH_ID = 1;
        public final int DB_SYSAPPL_ID = 2;
        public final int DB_SYSPROP_ID = 3;
        public final int DB_SYSCONF_ID = 4;
        public final int DB_SYSKEYS_ID = 5;
        public final int DB_PLUGINS_ID = 6;

        // Constants for delay settings
        public final int DB_NO_DELAY = 0;
        /**
         * 0x0FFFFFFF is 268435455 and leaves the top four bits clear. DB_NO_REMOVAL sets only the
         * sign bit, so it never equals a value in the 0 to DB_MAX_DELAY range.
         */
        public final int DB_MAX_DELAY = 0x0FFFFFFF;

        // Constants for removal policies
        public final int DB_NO_REMOVAL = 0x80000000;
}
