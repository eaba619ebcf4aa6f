/*
 * Stand-in for Google Play services Tasks (Task): the result of an asynchronous call. The stand-ins
 * here only hand out tasks already complete (see Tasks.forResult); listeners hear them on the main
 * looper, as with the real Task.
 */
package com.google.android.gms.tasks;

/**
 * An asynchronous operation with its result or failure.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    /**
     * The failure of the task, or null when it succeeded.
     */
    public abstract Exception getException();

    /**
     * Calls the listener on the main looper once the task is complete; returns this task.
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
