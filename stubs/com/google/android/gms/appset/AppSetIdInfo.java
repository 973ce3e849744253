// Stand-in for the Google AppSet API, written for this library's tests and example.
package com.google.android.gms.appset;

public final class AppSetIdInfo {
  public static final int SCOPE_APP = 1;

  private final String id;
  private final int scope;

  public AppSetIdInfo(String id, int scope) {
    this.id = id;
    this.scope = scope;
  }

  public String getId() { return id; }
  public int getScope() { return scope; }
}
