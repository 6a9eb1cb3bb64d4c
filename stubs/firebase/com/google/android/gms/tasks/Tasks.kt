// Stand-in for Google Play services' Tasks: await returns a task's result or throws its failure.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T {
        task.failure?.let { throw ExecutionException(it) }
        @Suppress("UNCHECKED_CAST")
        return task.result as T
    }

    internal fun <T> call(block: () -> T): Task<T> =
        try { Task(block(), null) } catch (e: Exception) { Task(null, e) }
}
