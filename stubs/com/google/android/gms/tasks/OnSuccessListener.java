// Stand-in for the Google Play services Tasks API, written for this library's tests and example.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}
