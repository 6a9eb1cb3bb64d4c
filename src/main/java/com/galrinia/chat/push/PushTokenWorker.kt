/*
 * Keeps this device's push registration current through WorkManager. enqueue schedules one unique,
 * network-constrained job, doWork re-registers with the stored auth token and turns the HTTP code
 * into success or retry, and cancel drops any pending job. Because every request shares one unique
 * name, at most one exists at a time, and a new enqueue replaces one that is still retrying.
 */
package com.galrinia.chat.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galrinia.chat.auth.TokenStore
import java.util.concurrent.TimeUnit

/**
 * Re-registers this device's push token with the server in the background,
 * independent of any open screen.
 */
class PushTokenWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Not signed in: there is nothing to re-register, so finish quietly
        // instead of scheduling retries.
        val store = TokenStore.createSafely(applicationContext)
        if (store.authToken == null) return Result.success()
        PushConfig.configure(store)

        val code = PushRegistrationManager.reRegisterDevice(store)
        // The work is never marked failed. Only codes outside 2xx, other than 401 and 403, retry,
        // and only while runAttemptCount (counted from 0) is below 4, so a run gives up after 4
        // retries. For example, a 500 on attempt 4 ends as success.
        return when {
            code in 200..299 -> Result.success()
            // Credentials or device rejected: retrying cannot help.
            code == 401 || code == 403 -> Result.success()
            // Anything else is treated as transient: retry, bounded.
            runAttemptCount >= 4 -> Result.success()
            else -> Result.retry()
        }
    }

    companion object {
        private const val WORK = "push-token-refresh"

        fun enqueue(context: Context) {
            // The job waits for a network connection. Between retries WorkManager backs off
            // exponentially from 30 seconds, roughly 30 s, 60 s, 120 s.
            val request = OneTimeWorkRequest.Builder(PushTokenWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE, not KEEP: a newer request supersedes one that is
            // still retrying.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Any exception from WorkManager is swallowed, so cancel never throws to its caller.
         */
        fun cancel(context: Context) {
            try {
                WorkManager.getInstance(context.applicationContext)
                    .cancelUniqueWork(WORK)
            } catch (_: Exception) {
                // Best-effort.
            }
        }
    }
}
