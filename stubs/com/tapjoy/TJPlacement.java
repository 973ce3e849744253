// Stand-in for the Tapjoy SDK, written for this library's tests and example.
package com.tapjoy;

/**
 * Content of one placement. A request for a name containing "reqfail" fails with a TJError, one
 * containing "neterror" fails with code -1, and one containing "nofill" succeeds without content;
 * any other request succeeds and the content becomes ready. Results arrive on the main looper.
 */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean available, ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void requestContent() {
        Tapjoy.post(() -> {
            if (!Tapjoy.isConnected() || name.contains("reqfail")) {
                listener.onRequestFailure(this, new TJError(400, "Content request failed"));
            } else if (name.contains("neterror")) {
                listener.onRequestFailure(this, new TJError(-1, "Network error"));
            } else {
                available = !name.contains("nofill");
                listener.onRequestSuccess(this);
                if (available) {
                    ready = true;
                    listener.onContentReady(this);
                }
            }
        });
    }

    public boolean isContentAvailable() {
        return available;
    }

    public boolean isContentReady() {
        return ready;
    }

    /** Shows the content as if watched and closed; a video error when it is not ready. */
    public void showContent() {
        boolean wasReady = ready;
        ready = available = false;
        TJPlacementVideoListener video = videoListener;
        Tapjoy.post(() -> {
            if (!wasReady) {
                if (video != null) video.onVideoError(this, "Content is not ready");
                return;
            }
            listener.onContentShow(this);
            if (video != null) {
                video.onVideoStart(this);
                video.onVideoComplete(this);
            }
            listener.onContentDismiss(this);
        });
    }
}
