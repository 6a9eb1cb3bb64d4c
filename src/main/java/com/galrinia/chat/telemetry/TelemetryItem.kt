package com.galrinia.chat.telemetry

/**
 * A queued telemetry item is either a message-stage progression point or a
 * connection-state snapshot.
 */
sealed class TelemetryItem {
    /**
     * The ID is the queue key: TelemetryQueue.add refuses a second item with the same ID.
     */
    abstract val id: String
    abstract val accountKey: String
    /**
     * Must use the same clock and unit as the now passed to purgeExpired and nextBatch.
     */
    abstract val clientAt: Long

    data class Stage(
        override val id: String,
        override val accountKey: String,
        override val clientAt: Long,
        val eventId: String,
        val stage: TelemetryStage,
        val reason: StageReason?,
    ) : TelemetryItem()

    data class Connection(
        override val id: String,
        override val accountKey: String,
        override val clientAt: Long,
        val record: ConnectionRecord,
    ) : TelemetryItem()
}
