/*
 * Holds the log4j logger and debug flag shared by this package, taken from the general utility
 * logger at class load and replaceable through setLogger.
 */
package com.galvetix.pbxadmin.websocket;

import org.apache.log4j.Logger;

public class Dump {
    static Logger out;
    static boolean DEBUG = false;
    
    static {
        out = com.galvetix.util.Dump.getLogger();
        DEBUG = out.isDebugEnabled();
    }
    
    /**
     * Re-reads the debug level from the new logger so DEBUG keeps matching whichever logger is in
     * use.
     */
    public static void setLogger(Logger _out) {
        out = _out;
        DEBUG = out.isDebugEnabled();
    }
    
}
