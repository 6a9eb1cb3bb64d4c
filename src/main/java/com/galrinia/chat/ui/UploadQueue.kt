package com.galrinia.chat.ui

import com.galrinia.chat.media.MediaError

/** Percent complete for an upload, clamped and safe against an unknown/zero total. */
fun progressPercent(sent: Long, total: Long): Int {
    // A zero or negative total means the size is unknown, so this reports 0 instead of dividing by
    // zero.
    if (total <= 0L) return 0
    // Clamping keeps the result within 0..100 when sent overshoots or is negative: 150 of 100
    // gives 100, and 50 of 200 gives 25.
    return ((sent.coerceIn(0, total) * 100) / total).toInt()
}

/** Server id once this upload has been sent (Sent or Unconfirmed). */
val PendingUpload.serverAttachmentId: String?
    get() = when (val s = state) {
        is UploadState.Sent -> s.attachmentId
        is UploadState.Unconfirmed -> s.attachmentId
        else -> null
    }

val PendingUpload.awaitingDelivery: Boolean
    get() = state is UploadState.Sent || state is UploadState.Unconfirmed

/**
 * True when the pending upload [p] is the one the server message [attachmentId]
 * (or send-ack [messageId]) refers to: by the upload's own id, or by the server
 * attachment id once known.
 */
fun isDeliveredBy(p: PendingUpload, attachmentId: String?, messageId: String?): Boolean =
    (messageId != null && messageId == p.id) ||
        (attachmentId != null && attachmentId == p.serverAttachmentId)

/**
 * Drop every upload the backend has confirmed delivered, matching by EITHER the
 * server attachment id OR the upload's own id. Uploads without a server id are
 * only dropped by their own id.
 */
fun pruneDelivered(
    uploads: List<PendingUpload>,
    deliveredAttachmentIds: Set<String>,
    deliveredMessageIds: Set<String>,
): List<PendingUpload> = uploads.filter { p ->
    p.id !in deliveredMessageIds &&
        p.serverAttachmentId.let { it == null || it !in deliveredAttachmentIds }
}

/** Replace the upload with [id] (no-op if absent), keeping order. */
fun List<PendingUpload>.update(id: String, change: (PendingUpload) -> PendingUpload): List<PendingUpload> =
    map { if (it.id == id) change(it) else it }

/** Ids to start now so at most [maxConcurrent] uploads are Sending; preserves queue order. */
fun nextToStart(uploads: List<PendingUpload>, maxConcurrent: Int): List<String> {
    val sendingCount = uploads.count { it.state is UploadState.Sending }
    // Capacity goes negative when more than maxConcurrent uploads are already Sending, and then
    // nothing is started.
    val capacity = maxConcurrent - sendingCount
    if (capacity <= 0) return emptyList()
    return uploads.filter { it.state == UploadState.Queued }.take(capacity).map { it.id }
}

/**
 * Picks, out of a refreshed history [fetched], each message that carries an
 * attachment id and was delivered for an upload still awaiting delivery in
 * [uploads], and that is not already in [current] (nor picked twice).
 */
fun <T> reconciledFromHistory(
    fetched: List<T>,
    current: List<T>,
    uploads: List<PendingUpload>,
    attachmentIdOf: (T) -> String?,
    messageIdOf: (T) -> String?,
    isSame: (T, T) -> Boolean,
): List<T> {
    val awaiting = uploads.filter { it.awaitingDelivery }
    if (awaiting.isEmpty()) return emptyList()
    val out = mutableListOf<T>()
    for (m in fetched) {
        val attachmentId = attachmentIdOf(m) ?: continue
        val matchesUpload = awaiting.any { isDeliveredBy(it, attachmentId, messageIdOf(m)) }
        // Checking out as well as current stops a message that repeats within fetched from being
        // picked twice.
        if (matchesUpload && current.none { isSame(it, m) } && out.none { isSame(it, m) }) {
            out += m
        }
    }
    return out
}

/**
 * Waits for a delivery confirmation: after each delay in [delaysMs] checks
 * [isDelivered], then refreshes history and checks again. The clock ([sleep]) is
 * injected so it is host-testable without real delays. Returns false when every
 * delay has passed without a confirmation.
 */
suspend fun awaitDelivery(
    delaysMs: List<Long>,
    isDelivered: () -> Boolean,
    sleep: suspend (Long) -> Unit,
    refreshHistory: suspend () -> Unit,
): Boolean {
    // This is checked before any sleep, so an upload that is already delivered returns at once.
    // With no delays this is the only check.
    if (isDelivered()) return true
    for (delayMs in delaysMs) {
        sleep(delayMs)
        if (isDelivered()) return true
        // Refreshing and then checking again gives each delay two chances to see the confirmation.
        refreshHistory()
        if (isDelivered()) return true
    }
    return false
}

/** A failed upload may be retried when under the cap and its error is not permanent. */
fun canRetry(p: PendingUpload, maxRetries: Int): Boolean {
    val failed = p.state as? UploadState.Failed ?: return false
    if (p.retries >= maxRetries) return false
    // These errors count as permanent, so no retry count allows them.
    return failed.error != MediaError.Unauthorized &&
        failed.error != MediaError.Forbidden &&
        failed.error != MediaError.TooLarge
}
