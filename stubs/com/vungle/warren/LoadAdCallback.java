// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String id);

    void onError(String id, VungleException e);
}
