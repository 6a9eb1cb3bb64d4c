/*
 * Lists stage-failure reasons with their wire strings; some strings, such as "timeout", also
 * appear in ConnectionReason, but the two enums parse separately.
 */
package com.galrinia.chat.telemetry

/**
 * Значения `reason` для сигналов о провале этапа. Строковые значения —
 * wire-константы.
 */
enum class StageReason(val wire: String) {
    NETWORK_ERROR("network_error"),
    TIMEOUT("timeout"),
    AUTH_EXPIRED("auth_expired"),
    NOT_CONNECTED("not_connected"),
    SERVER_ERROR("server_error"),
    PERMISSION_DENIED("permission_denied"),
    CHANNEL_DISABLED("channel_disabled"),
    USER_MUTED("user_muted"),
    CONVERSATION_VISIBLE("conversation_visible"),
    DUPLICATE_EVENT("duplicate_event"),
    ROOM_NOT_FOUND("room_not_found"),
    UNKNOWN("unknown"),
    ;

    companion object {
        /**
         * Scans entries for an exact match, so "Timeout" returns null instead of UNKNOWN.
         */
        fun fromWire(v: String): StageReason? = entries.find { it.wire == v }
    }
}
