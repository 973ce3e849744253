// Stand-in for the myTarget SDK, written for this library's tests and example.
package com.my.target.common.images;

public class ImageData {
}
