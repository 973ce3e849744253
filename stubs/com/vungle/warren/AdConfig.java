// Stand-in for the Vungle SDK, written for this library's tests and example.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        BANNER(320, 50), BANNER_LEADERBOARD(728, 90), VUNGLE_MREC(300, 250);

        public final int width, height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The stand-in plays no sound: nothing to mute. */
    public void setMuted(boolean muted) {
    }
}
