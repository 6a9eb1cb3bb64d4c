// Stand-in for Google Play services' Task (the real one needs Play services): an already finished
// result or failure, which is all the app's Tasks.await calls read.
package com.google.android.gms.tasks;

public class Task<T> {
    final T result;
    final Exception failure;

    Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }
}
