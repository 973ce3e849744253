// Stand-in for the Google AppSet API, written for this library's tests and example.
package com.google.android.gms.appset;

public final class AppSetIdInfo {
  private final String id;

  public AppSetIdInfo(String id) {
    this.id = id;
  }

  public String getId() { return id; }
}
