// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.common.images;

public class ImageData {
    public final String url;
    public final int width, height;

    public ImageData(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
