// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.common;

import android.content.Context;

import java.util.UUID;

public final class d {
    private d() {
    }

    /** Bidder token. */
    public static String a(Context context) {
        return "mt-" + UUID.randomUUID();
    }
}
