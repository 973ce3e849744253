// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren.error;

/**
 * A failure carrying a numeric code: 1 no fill, 4 ad not cached, 6 init failed (no app id), 9 not
 * initialized, 11 no connection.
 */
public class VungleException extends Exception {
    private final int code;

    public VungleException(int code) {
        super("Vungle error " + code);
        this.code = code;
    }

    public int getExceptionCode() {
        return code;
    }
}
