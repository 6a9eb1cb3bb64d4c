// Stand-in for Google Play services' Tasks: call runs its work at once, await returns a task's
// result or throws its failure.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task) throws ExecutionException {
        if (task.failure != null) throw new ExecutionException(task.failure);
        return task.result;
    }

    public static <T> Task<T> call(Callable<T> work) {
        try {
            return new Task<>(work.call(), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
