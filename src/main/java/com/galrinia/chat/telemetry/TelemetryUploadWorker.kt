package com.galrinia.chat.telemetry

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.push.PushConfig

/**
 * Uploads pending telemetry. Any exception thrown while uploading is turned
 * into a retry.
 */
class TelemetryUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        try {
            // A process that WorkManager starts has not read the session's gateway settings yet.
            PushConfig.configure(TokenStore.createSafely(applicationContext))
            // The when must cover every UploadResult constant, so adding one fails to compile
            // until it is mapped here.
            when (Telemetry.upload(applicationContext)) {
                Telemetry.UploadResult.DONE -> Result.success()
                Telemetry.UploadResult.RETRY -> Result.retry()
            }
        } catch (_: Exception) {
            // Only Exception is caught; an Error still escapes doWork.
            Result.retry()
        }
}
