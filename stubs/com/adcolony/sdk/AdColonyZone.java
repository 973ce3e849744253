// Stand-in for the AdColony SDK, written for this library's tests and example.
package com.adcolony.sdk;

public class AdColonyZone {
}
