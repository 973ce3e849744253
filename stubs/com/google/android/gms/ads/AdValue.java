// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

public final class AdValue {
  private final long valueMicros;

  public AdValue(long valueMicros) {
    this.valueMicros = valueMicros;
  }

  public long getValueMicros() { return valueMicros; }
}
