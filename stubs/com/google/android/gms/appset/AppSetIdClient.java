// Stand-in for the Google AppSet API, written for this library's tests and example.
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
  Task<AppSetIdInfo> getAppSetIdInfo();
}
