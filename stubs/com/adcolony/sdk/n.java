// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

/** Receives the bid signals collected by {@link a_2#a}. */
public interface n {
    void onSuccess(String signals);

    void onFailure();
}
