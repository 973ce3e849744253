// Stand-in for the Google Play services Tasks API, written for this library's tests and example.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
  public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
