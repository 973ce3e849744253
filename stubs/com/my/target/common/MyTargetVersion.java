// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.common;

public final class MyTargetVersion {
    public static final String VERSION = "5.16.5";
}
