/*
 * Defines each message stage with its wire string, which is used when queue items are encoded and
 * decoded.
 */
package com.galrinia.chat.telemetry

/** Stage vocabulary with its wire spellings. */
enum class TelemetryStage(val wire: String) {
    APP_RECEIVED("app_received"),
    SYNC_STARTED("sync_started"),
    SYNC_SUCCEEDED("sync_succeeded"),
    SYNC_FAILED("sync_failed"),
    NOTIFICATION_POSTED("notification_posted"),
    NOTIFICATION_SUPPRESSED("notification_suppressed"),
    NOTIFICATION_OPENED("notification_opened"),
    ROOM_READY("room_ready"),
    ROOM_FAILED("room_failed"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown spelling returns null, and the queue
         * then discards that line.
         */
        fun fromWire(v: String): TelemetryStage? = entries.firstOrNull { it.wire == v }
    }
}
