// Stand-in for the Google AppSet API, written for this library's tests and example.
package com.google.android.gms.appset;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import java.util.UUID;

/** The id is a random UUID, fixed for the process; success listeners run on the main looper. */
public final class AppSet {
  private static final AppSetIdInfo INFO = new AppSetIdInfo(UUID.randomUUID().toString());

  private AppSet() {}

  public static AppSetIdClient getClient(Context context) {
    return () -> new Task<AppSetIdInfo>() {
      @Override
      public Task<AppSetIdInfo> addOnSuccessListener(OnSuccessListener<? super AppSetIdInfo> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(INFO));
        return this;
      }
    };
  }
}
