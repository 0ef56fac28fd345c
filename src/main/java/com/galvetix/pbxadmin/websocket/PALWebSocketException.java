/*
 * A checked exception that carries a short status code next to the usual message and cause. Each
 * constructor passes its other arguments to the matching Exception constructor and stores the code
 * in a public final field, so handlers can read it without a getter.
 */
package com.galvetix.pbxadmin.websocket;

public class PALWebSocketException extends Exception {
    private static final long serialVersionUID = 192837541903871L;

    public final short code;
    
    public PALWebSocketException(short code) {
        super();
        this.code = code;
    }

    public PALWebSocketException(short code, String message) {
        super(message);
        this.code = code;
    }

    public PALWebSocketException(Throwable cause, short code) {
        super(cause);
        this.code = code;
    }

    public PALWebSocketException(String message, Throwable cause, short code) {
        super(message, cause);
        this.code = code;
    }

    public PALWebSocketException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace, short code) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.code = code;
    }
    
    
}
