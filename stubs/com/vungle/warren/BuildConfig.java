// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.12.1";
}
