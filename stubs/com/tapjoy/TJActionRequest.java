// Stand-in for the Tapjoy SDK, written for this library's tests and example.
package com.tapjoy;

public interface TJActionRequest {
}
