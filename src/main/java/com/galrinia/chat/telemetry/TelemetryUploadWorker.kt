package com.galrinia.chat.telemetry

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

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
