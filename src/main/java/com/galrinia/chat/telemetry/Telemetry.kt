/*
 * Records delivery-stage and connection items into a file-backed queue tagged with a hashed
 * account key, then drains that queue through a unique WorkManager job that calls upload.
 * Recording goes through enqueue, which checks the active key, appends under the shared lock via
 * mutate, and schedules the upload job. The upload loop pulls batches under the same lock,
 * serializes them with TelemetryBody, posts them, and applies the server's verdict back to the
 * queue. A process-wide revoked key, set by beginLogout and cleared by onLoggedIn, blocks both new
 * recordings and uploads for the account being logged out.
 */
package com.galrinia.chat.telemetry

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.push.GatewayApi
import com.galrinia.chat.push.PushRegistrationManager
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import com.galrinia.chat.BuildConfig

/**
 * Client for the delivery/connection telemetry endpoint. Items are persisted to a single
 * text-file queue and uploaded in batches by a NetworkType.CONNECTED job. Recording and
 * scheduling swallow all exceptions.
 */
object Telemetry {
    /**
     * The queue lives in the app's files directory, and save writes a ".tmp" sibling of this name
     * first.
     */
    private const val FILE_NAME = "telemetry_queue.txt"
    /**
     * With ExistingWorkPolicy.KEEP, repeated scheduling under this name while a job is pending
     * does not add a second job.
     */
    private const val UPLOAD_WORK = "telemetry-upload"
    /**
     * Caps the posts per run, so a long backlog is finished by later runs after upload returns
     * RETRY.
     */
    private const val MAX_BATCHES_PER_RUN = 20

    /**
     * Serializes every load-modify-save, so concurrent recordings and the upload loop cannot
     * overwrite each other's file writes.
     */
    private val lock = Object()

    /**
     * Two threads can race here and each create a store; the last write wins.
     */
    @Volatile
    private var cachedStore: TokenStore? = null

    /**
     * Null means nothing is revoked, because accountKey never yields null for the keys compared
     * against it.
     */
    @Volatile
    private var revokedKey: String? = null

    private fun store(context: Context): TokenStore {
        return cachedStore ?: TokenStore.createSafely(context.applicationContext).also {
            cachedStore = it
        }
    }

    /** Hex SHA-256 of serverDomain|userId of the stored login, cut to 32 chars; null without a login. */
    fun accountKey(store: TokenStore): String? {
        // Both an auth token and a non-blank user id are required before anything is hashed.
        store.authToken ?: return null
        val userId = store.userId?.takeIf { it.isNotBlank() } ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${store.serverDomain}|$userId".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so 32 chars are the first 16 of the 32
        // digest bytes.
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** True while the account is the owner of the current login and not being revoked. */
    fun isAccountActive(store: TokenStore, key: String): Boolean {
        // A revoked account reads as inactive even while its login data is still stored.
        if (key == revokedKey) return false
        return accountKey(store) == key
    }

    private fun activeKey(context: Context): String? {
        val key = accountKey(store(context)) ?: return null
        return key.takeIf { it != revokedKey }
    }

    fun recordStage(
        context: Context,
        eventId: String,
        stage: TelemetryStage,
        reason: StageReason? = null,
    ) {
        // If the event id does not normalize to a value, nothing is recorded.
        val id = normalizeEventId(eventId) ?: return
        enqueue(context) { accountKey, now ->
            TelemetryItem.Stage(
                id = newId(),
                accountKey = accountKey,
                clientAt = now,
                eventId = id,
                stage = stage,
                reason = reason,
            )
        }
    }

    fun recordConnection(context: Context, record: ConnectionRecord) {
        enqueue(context) { accountKey, now ->
            TelemetryItem.Connection(
                id = newId(),
                accountKey = accountKey,
                clientAt = now,
                record = record,
            )
        }
    }

    /** Sink that records connection records against the application context. */
    fun connectionSink(context: Context): (ConnectionRecord) -> Unit {
        // The returned lambda holds only the application context, not the context the caller
        // passed in.
        val appContext = context.applicationContext
        return { record -> recordConnection(appContext, record) }
    }

    /**
     * build receives the account key and the current time, and runs only after the key check
     * passes.
     */
    private fun enqueue(context: Context, build: (String, Long) -> TelemetryItem) {
        try {
            // Without a login, or while the account is revoked, the item is dropped silently.
            val key = activeKey(context) ?: return
            val item = build(key, System.currentTimeMillis())
            mutate(context) { q -> q.add(item) }
            scheduleUpload(context)
        } catch (e: Exception) {
        }
    }

    fun scheduleUpload(context: Context) {
        try {
            // Waits 5 s and for any network connection, with exponential backoff starting at 30 s
            // when the work is retried.
            val request = OneTimeWorkRequest.Builder(TelemetryUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(5, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UPLOAD_WORK,
                ExistingWorkPolicy.KEEP,
                request,
            )
        } catch (e: Exception) {
        }
    }

    enum class UploadResult { DONE, RETRY }

    /**
     * Drains the queue batch by batch, sending at most [MAX_BATCHES_PER_RUN] requests per run.
     * Re-registers the device at most once per run when the server asks for it.
     */
    suspend fun upload(context: Context, api: GatewayApi = GatewayApi()): UploadResult {
        // A missing token clears the queue and cancels the job, while a present token with a
        // revoked or unusable key keeps the queue and ends as DONE.
        val tokenStore = store(context)
        val authToken = tokenStore.authToken
        val key = activeKey(context)
        if (authToken == null || key == null) {
            if (authToken == null) clearAll(context)
            return UploadResult.DONE
        }
        // Read once per run; any failure reports "unknown", which TelemetryBody still accepts.
        val notificationPermission = try {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "granted" else "denied"
        } catch (e: Exception) {
            "unknown"
        }
        var reRegistered = false
        repeat(MAX_BATCHES_PER_RUN) {
            // Taking the batch and saving happen in one lock section, so whatever nextBatch
            // changes in the queue is persisted before the network call.
            val batch = synchronized(lock) {
                val q = load(context)
                val b = q.nextBatch(key, System.currentTimeMillis())
                save(context, q)
                b
            }
            if (batch.isEmpty()) return UploadResult.DONE
            val ids = batch.map { it.id }
            val body = TelemetryBody.build(
                deviceId = tokenStore.deviceId,
                appVersion = BuildConfig.VERSION_NAME,
                notificationPermission = notificationPermission,
                batch = batch,
            )
            if (body == null) {
                // The body can't be built (invalid device id): drop the batch.
                mutate(context) { q -> q.drop(ids) }
                return UploadResult.DONE
            }
            // Re-checked right before posting, so a logout or account change during the run stops
            // it without sending the old account's batch.
            if (activeKey(context) != key) return UploadResult.DONE
            when (uploadActionFor(api.postTelemetry(authToken, body))) {
                UploadAction.ACK -> mutate(context) { q -> q.ack(ids) }
                UploadAction.DROP -> mutate(context) { q -> q.drop(ids) }
                UploadAction.SPLIT -> mutate(context) { q -> q.onBatchRejected(ids) }
                // The first re-register request in a run re-registers and continues to the next
                // loop pass, which takes a batch again; a second request returns RETRY.
                UploadAction.REREGISTER_THEN_RETRY -> if (reRegistered) {
                    return UploadResult.RETRY
                } else {
                    reRegistered = true
                    PushRegistrationManager.reRegisterDevice(tokenStore)
                }
                UploadAction.RETRY -> return UploadResult.RETRY
            }
        }
        // Reached only after all passes ran without an empty batch or an early return.
        return UploadResult.RETRY
    }

    /** Marks the current account as revoked: stops its uploads and new recordings. */
    fun beginLogout(context: Context) {
        // With no stored login this sets null, which revokes nothing.
        revokedKey = accountKey(store(context))
    }

    /** Clears the revoked account mark. */
    fun onLoggedIn() {
        revokedKey = null
    }

    /**
     * Each step is guarded separately, so a failed cancel still lets the queue be cleared.
     */
    fun clearAll(context: Context) {
        try {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UPLOAD_WORK)
        } catch (e: Exception) {
        }
        try {
            mutate(context) { it.clear() }
        } catch (e: Exception) {
        }
    }

    private fun newId(): String = UUID.randomUUID().toString()

    private fun <T> mutate(context: Context, block: (TelemetryQueue) -> T): T =
        synchronized(lock) {
            val q = load(context)
            val result = block(q)
            save(context, q)
            result
        }

    private fun file(context: Context): File =
        File(context.applicationContext.filesDir, FILE_NAME)

    private fun load(context: Context): TelemetryQueue {
        val f = file(context)
        // A missing file yields an empty queue.
        return if (f.exists()) TelemetryQueue.decode(f.readText()) else TelemetryQueue()
    }

    private fun save(context: Context, q: TelemetryQueue) {
        val f = file(context)
        val tmp = File(f.parentFile, "$FILE_NAME.tmp")
        tmp.writeText(q.encode())
        // If the rename fails, the target is written directly and the temp file is removed.
        if (!tmp.renameTo(f)) {
            f.writeText(q.encode())
            tmp.delete()
        }
    }

}
