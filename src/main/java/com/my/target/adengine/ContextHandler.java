/*
 * Declares a single hook that starts work with an Android context.
 */
package com.my.target.adengine;

import android.content.Context;

public interface ContextHandler {
    void start(Context context);
}
