// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException e);
}
