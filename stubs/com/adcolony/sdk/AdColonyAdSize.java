// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

public class AdColonyAdSize {
    public static final AdColonyAdSize BANNER = new AdColonyAdSize(320, 50);
    public static final AdColonyAdSize LEADERBOARD = new AdColonyAdSize(728, 90);
    public static final AdColonyAdSize MEDIUM_RECTANGLE = new AdColonyAdSize(300, 250);

    final int width, height;

    public AdColonyAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
