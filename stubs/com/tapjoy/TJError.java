// Stand-in for the Tapjoy SDK, written for this library's tests and example.
package com.tapjoy;

/** A request failure: code 204 means no content. */
public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
