// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.common.menu;

/** Builds the ad's options menu; no member is needed here. */
public interface MenuFactory {
}
