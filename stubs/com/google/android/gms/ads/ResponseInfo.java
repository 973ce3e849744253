// Stand-in for the Google Mobile Ads SDK, written for this library's tests and example.
package com.google.android.gms.ads;

public final class ResponseInfo {
  private final String responseId;

  public ResponseInfo(String responseId) {
    this.responseId = responseId;
  }

  public String getResponseId() { return responseId; }
}
