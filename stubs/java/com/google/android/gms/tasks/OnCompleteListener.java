/*
 * Stand-in for Google Play services Tasks (OnCompleteListener): called on the main looper once the
 * stand-in Task it was added to is complete.
 */
package com.google.android.gms.tasks;

/**
 * Receives a task once it is complete.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
