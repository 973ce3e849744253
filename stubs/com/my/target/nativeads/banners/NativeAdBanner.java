// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.nativeads.banners;

/** Texts and images of a loaded native ad. */
public class NativeAdBanner {
}
