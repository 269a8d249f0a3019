/*
 * Prints log messages to standard output: errors and warnings always print, while debug output
 * depends on a flag that nothing here sets.
 */
package com.caltarex.dbase.api;

public class Tracer
{
   Tracer(){
    }

    void logErr(String msg)
    {
        System.out.println(msg);
    }
    void logWarn(String msg)
    {
        System.out.println(msg);
    }
    void logDebug(String msg)
    {
    	 if(debugEnabled)
            System.out.println(msg);

    }
    /**
     * The level argument is ignored; every level reports the single debug flag.
     */
    boolean isEnabled(int level){
        return(debugEnabled);

    }
    private boolean debugEnabled = false;
}
