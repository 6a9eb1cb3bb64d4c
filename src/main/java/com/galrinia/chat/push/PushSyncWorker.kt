package com.galrinia.chat.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.telemetry.StageReason
import com.galrinia.chat.telemetry.Telemetry
import com.galrinia.chat.telemetry.TelemetryStage
import com.galrinia.chat.telemetry.normalizeEventId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Syncs a single pushed event in the background and decides whether a notification is posted
 * for it. The whole work runs under a time limit; a timeout is retried unless this is the final
 * attempt, in which case the event is recorded as suppressed and marked terminal.
 */
class PushSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Channel name and notification title come from the localized context.
        val localized = AppLocaleContext.localized(applicationContext)
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not duplicate it, so calling this on every
        // run is fine.
        manager?.createNotificationChannel(
            NotificationChannel(
                SYNC_CHANNEL_ID,
                localized.getString(R.string.push_sync_channel_name),
                NotificationManager.IMPORTANCE_MIN,
            ),
        )
        val notification = NotificationCompat.Builder(applicationContext, SYNC_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(localized.getString(R.string.push_sync_in_progress))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        return ForegroundInfo(SYNC_FOREGROUND_ID, notification)
    }

    override suspend fun doWork(): Result {
        // Success rather than failure or retry, because a malformed id would never parse on a
        // later attempt.
        val eventId = normalizeEventId(inputData.getString(KEY_EVENT_ID))
            ?: return Result.success() // malformed push data — nothing we can do, drop it
        val store = TokenStore.createSafely(applicationContext)
        PushConfig.configure(store)
        // Account missing or no longer active: mark the event terminal and drop it.
        val accountKey = Telemetry.accountKey(store)
        // The processor checks the same account again through isCurrentAccount, so a switch during
        // sync is still caught.
        if (accountKey == null || !Telemetry.isAccountActive(store, accountKey)) {
            PushEventStore.markTerminal(applicationContext, eventId)
            return Result.success()
        }
        val loc = AppLocaleContext.localized(applicationContext)
        val backgroundSync = BackgroundMessageSync(applicationContext, store, loc, eventId)
        val processor = PushEventProcessor(
            isTerminal = { PushEventStore.isTerminal(applicationContext, eventId) },
            markTerminal = { PushEventStore.markTerminal(applicationContext, eventId) },
            record = { stage, reason -> Telemetry.recordStage(applicationContext, eventId, stage, reason) },
            stillActive = { Telemetry.isAccountActive(store, accountKey) },
            sync = backgroundSync::run,
            decide = { result -> decide(result) },
            post = { result -> PushNotifier.post(applicationContext, loc, store, eventId, result.payload) },
        )
        // runAttemptCount starts at 0, so with MAX_ATTEMPTS of 3 the attempts are 0, 1 and 2, and
        // only attempt 2 is final.
        val finalAttempt = runAttemptCount >= MAX_ATTEMPTS - 1
        // withTimeoutOrNull yields null only on timeout, and the elvis branch handles just that
        // case.
        val outcome = withTimeoutOrNull(WORK_TIMEOUT_MS) {
            processor.process(isLastAttempt = finalAttempt)
        } ?: if (finalAttempt) {
            // Timed out on the final attempt: record it as suppressed and stop retrying.
            Telemetry.recordStage(
                applicationContext,
                eventId,
                TelemetryStage.NOTIFICATION_SUPPRESSED,
                StageReason.TIMEOUT,
            )
            PushEventStore.markTerminal(applicationContext, eventId)
            PushEventProcessor.Outcome.DONE
        } else {
            PushEventProcessor.Outcome.RETRY
        }
        // Every outcome other than RETRY ends the work as success, so WorkManager does not
        // reschedule it.
        return if (outcome == PushEventProcessor.Outcome.RETRY) Result.retry() else Result.success()
    }

    /** Decides whether the synced event gets a notification; suppressions carry their reason. */
    private suspend fun decide(result: PushEventProcessor.SyncResult<SyncPayload>): PushEventProcessor.Decision {
        val payload = result.payload
        // A null payload gives a null skip and falls through to the visibility check.
        when (payload?.skip) {
            SyncPayload.Skip.OWN_MESSAGE -> {
                EventLog.log(applicationContext, DiagEvent.PUSH_SKIPPED_OWN)
                // Own messages are suppressed with no stage reason, unlike duplicates.
                return PushEventProcessor.Decision.Suppress(null)
            }
            SyncPayload.Skip.ALREADY_NOTIFIED -> {
                EventLog.log(applicationContext, DiagEvent.PUSH_SKIPPED_DUPLICATE)
                return PushEventProcessor.Decision.Suppress(StageReason.DUPLICATE_EVENT)
            }
            null -> Unit
        }
        // With no conversation visible, the foreground state is never read and the event posts.
        val visibleRoom = ConversationVisibility.visibleRoomId
            ?: return PushEventProcessor.Decision.Post
        if (payload.isVisibleConversation(visibleRoom, isAppForeground())) {
            EventLog.log(applicationContext, DiagEvent.PUSH_SUPPRESSED_VISIBLE)
            return PushEventProcessor.Decision.Suppress(StageReason.CONVERSATION_VISIBLE)
        }
        return PushEventProcessor.Decision.Post
    }

    /** Whether the app process is at least STARTED, read on the main thread. */
    private suspend fun isAppForeground(): Boolean = withContext(Dispatchers.Main) {
        // Reading on Dispatchers.Main keeps the lifecycle query on the thread that updates it.
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    companion object {
        const val KEY_EVENT_ID = "event_id"
        /** Notification id for the expedited-work foreground notification. */
        const val SYNC_FOREGROUND_ID = 23057
        /** Min-importance channel for this job's expedited-work notification, created here
         * against the localized channel name. */
        private const val SYNC_CHANNEL_ID = "background_sync"
        private const val TAG = "push-sync"
        private const val MAX_ATTEMPTS = 3
        private const val WORK_TIMEOUT_MS = 60_000L

        fun enqueue(context: Context, eventId: String) {
            val input = Data.Builder().putString(KEY_EVENT_ID, eventId).build()
            // Expedited work must supply getForegroundInfo on older platforms. When the expedited
            // quota is used up, the work runs as ordinary work instead of failing.
            val request = OneTimeWorkRequestBuilder<PushSyncWorker>()
                .setInputData(input)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
            // KEEP: a duplicate push for the same event does not replace work already queued or running.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork("push-sync-$eventId", ExistingWorkPolicy.KEEP, request)
        }

        /** Cancels all queued and running push-sync work. */
        fun cancelAll(context: Context) {
            try {
                WorkManager.getInstance(context.applicationContext).cancelAllWorkByTag(TAG)
            } catch (e: Exception) {
                // Best effort: failures are ignored.
            }
        }
    }
}
