package com.galrinia.chat.telemetry

import java.util.LinkedHashMap

/**
 * Pure telemetry queue. It holds stage and connection items, drops them once
 * they exceed the age budget, builds bounded batches, and halves the batch
 * limit when a batch is rejected.
 *
 * The queue is persisted by encoding it with [encode] / [TelemetryQueue.decode];
 * items whose ID fields are malformed are rejected at decode time.
 */
class TelemetryQueue(
    private val maxItems: Int = DEFAULT_MAX_ITEMS,
    private val maxAgeMs: Long = DEFAULT_MAX_AGE_MS,
) {
    /**
     * Insertion order makes keys.first() the oldest added item and take() oldest first.
     */
    private val items = LinkedHashMap<String, TelemetryItem>()
    var batchLimit = MAX_BATCH
        private set

    val size: Int get() = items.size
    fun snapshot(): List<TelemetryItem> = items.values.toList()

    /** Add an item; returns false when an item with the same ID already exists. */
    fun add(item: TelemetryItem): Boolean {
        if (items.containsKey(item.id)) return false
        items[item.id] = item
        // Over capacity the oldest added items go first. With 500 items, the 501st add evicts the
        // first one.
        while (items.size > maxItems) items.remove(items.keys.first())
        return true
    }

    /** Drop expired items (age budget). */
    fun purgeExpired(now: Long) {
        // Only ages strictly above the budget are dropped. A clientAt later than now gives a
        // negative age and is kept.
        items.values.removeAll { now - it.clientAt > maxAgeMs }
    }

    /**
     * The next batch for an account, oldest first, bounded by [batchLimit].
     * Items belonging to other accounts are removed from the queue.
     */
    fun nextBatch(accountKey: String, now: Long): List<TelemetryItem> {
        purgeExpired(now)
        // This removes other accounts' items for good rather than just skipping them.
        items.values.removeAll { it.accountKey != accountKey }
        return items.values.take(batchLimit)
    }

    /** Remove delivered items and reset the batch limit. */
    fun ack(ids: Collection<String>) {
        ids.forEach { items.remove(it) }
        // A successful upload restores the full batch size after any halving.
        batchLimit = MAX_BATCH
    }

    /** Remove rejected items (permanent failure path). */
    fun drop(ids: Collection<String>) {
        ids.forEach { items.remove(it) }
    }

    /** Halve the batch limit after a rejected batch; returns true when a single item was dropped instead. */
    fun onBatchRejected(ids: List<String>): Boolean {
        // One item cannot be split further, so it is dropped. An empty list also returns true and
        // removes nothing.
        if (ids.size <= 1) {
            drop(ids)
            return true
        }
        // Halves the rejected batch's size, not the current limit: 50 becomes 25, and 3 becomes 1.
        batchLimit = (ids.size / 2).coerceAtLeast(1)
        return false
    }

    fun clear() {
        items.clear()
        batchLimit = MAX_BATCH
    }

    /**
     * Encode to a compact payload: the batch limit, then one item per line, pipe-separated. The
     * limit is kept so that a split batch stays split when the queue is loaded again.
     */
    fun encode(): String = (listOf("L$SEP$batchLimit") + items.values.map { encodeItem(it) }).joinToString("\n")

    companion object {
        const val MAX_BATCH = 50
        const val DEFAULT_MAX_ITEMS = 500
        /**
         * 7 days × 24 h × 60 min × 60 s × 1000 = 604,800,000 ms.
         */
        const val DEFAULT_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000
        private const val SEP = "|"
        /**
         * Account keys are lowercase hex, 8 to 64 characters.
         */
        private val KEY_REGEX = Regex("^[0-9a-f]{8,64}$")

        private fun encodeItem(item: TelemetryItem): String = when (item) {
            is TelemetryItem.Stage -> listOf(
                "S", item.id, item.accountKey, item.clientAt.toString(),
                item.eventId, item.stage.wire, item.reason?.wire ?: "",
            ).joinToString(SEP)
            is TelemetryItem.Connection -> listOf(
                "C", item.id, item.accountKey, item.clientAt.toString(),
                item.record.sessionId, item.record.role.wire,
                item.record.state.wire, item.record.reason.wire,
            ).joinToString(SEP)
        }

        /** Decode an encoded queue, rejecting malformed items. */
        fun decode(text: String, maxItems: Int = DEFAULT_MAX_ITEMS, maxAgeMs: Long = DEFAULT_MAX_AGE_MS): TelemetryQueue {
            val queue = TelemetryQueue(maxItems, maxAgeMs)
            text.lineSequence().firstOrNull()?.takeIf { it.startsWith("L$SEP") }
                ?.let { queue.batchLimit = it.substringAfter(SEP).toIntOrNull()?.coerceIn(1, MAX_BATCH) ?: MAX_BATCH }
            // Going through add keeps the first of duplicate IDs and trims to maxItems; expired
            // items stay until purged.
            text.lineSequence().mapNotNull { decodeItem(it) }.forEach(queue::add)
            return queue
        }

        private fun decodeItem(line: String): TelemetryItem? {
            val p = line.split(SEP)
            if (p.size < 4) return null
            val id = p[1].takeIf { it.matches(UUID_REGEX) } ?: return null
            val accountKey = p[2].takeIf { it.matches(KEY_REGEX) } ?: return null
            val clientAt = p[3].toLongOrNull() ?: return null
            return when {
                // Field counts are exact, so a line with extra fields is rejected.
                p[0] == "S" && p.size == 7 -> {
                    val eventId = p[4].takeIf { it.matches(UUID_REGEX) } ?: return null
                    val stage = TelemetryStage.fromWire(p[5]) ?: return null
                    // An empty field means no reason; an unknown non-empty spelling rejects the
                    // line.
                    val reason = if (p[6].isEmpty()) null else StageReason.fromWire(p[6]) ?: return null
                    TelemetryItem.Stage(id, accountKey, clientAt, eventId, stage, reason)
                }
                p[0] == "C" && p.size == 8 -> {
                    val sessionId = p[4].takeIf { it.matches(UUID_REGEX) } ?: return null
                    val role = ConnectionRole.fromWire(p[5]) ?: return null
                    val state = ConnectionState.fromWire(p[6]) ?: return null
                    val reason = ConnectionReason.fromWire(p[7]) ?: return null
                    TelemetryItem.Connection(
                        id, accountKey, clientAt,
                        ConnectionRecord(sessionId, role, state, reason),
                    )
                }
                else -> null
            }
        }
    }
}

/**
 * Map an HTTP status from the batch endpoint to the agent's upload decision.
 */
fun uploadActionFor(httpCode: Int): UploadAction = when (httpCode) {
    in 200..299 -> UploadAction.ACK
    // These items are removed, not retried.
    400, 415 -> UploadAction.DROP
    // Passed to onBatchRejected to shrink the next batch.
    413, 422 -> UploadAction.SPLIT
    403 -> UploadAction.REREGISTER_THEN_RETRY
    else -> UploadAction.RETRY
}
