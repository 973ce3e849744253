// Stand-in for Firebase Analytics, written for this library's tests and example.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records logged events; tests read them with getLoggedEvents(). */
public final class FirebaseAnalytics {
  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
  private static final List<Pair<String, Bundle>> EVENTS = new CopyOnWriteArrayList<>();

  private FirebaseAnalytics() {}

  public static FirebaseAnalytics getInstance(Context context) {
    return INSTANCE;
  }

  /** Keeps the name and a copy of the parameters (null stays null). */
  public void logEvent(String name, Bundle params) {
    EVENTS.add(Pair.create(name, params == null ? null : new Bundle(params)));
  }

  /** A snapshot of (name, params) in logging order; first = name, second = params. */
  public static List<Pair<String, Bundle>> getLoggedEvents() {
    return new ArrayList<>(EVENTS);
  }
}
