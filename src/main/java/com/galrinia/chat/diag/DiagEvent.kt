package com.galrinia.chat.diag

/**
 * Stable, code-driven diagnostic event identifiers. Logic produces these codes and any free-text
 * detail separately (`DiagStatus`).
 *
 * Use [isError] to decide the [EventLog] level an event is recorded with (error or info).
 */
enum class DiagEvent(val isError: Boolean) {
    // Account / session
    LOGIN_OK(false),
    LOGIN_BAD_CREDENTIALS(true),
    LOGIN_FAILED(true),
    LOGOUT(false),

    // XMPP connection lifecycle
    XMPP_CONNECTED(false),
    XMPP_AUTHENTICATED(false),
    XMPP_CLOSED(true),
    XMPP_CLOSED_ON_ERROR(true),
    XMPP_CONFLICT_RETRYING(true),
    XMPP_CONFLICT_GAVE_UP(true),
    XMPP_AUTH_FAILED(true),
    XMPP_CONNECT_FAILED(true),
    XMPP_MISSING_USER_ID(true),
    XMPP_OPERATION_ERROR(true),
    HISTORY_LOAD_FAILED(true),

    // Push / device token
    DEVICE_REGISTER_OK(false),
    DEVICE_REGISTER_NO_FCM_TOKEN(true),
    DEVICE_REGISTER_NETWORK_ERROR(true),
    DEVICE_REGISTER_HTTP_ERROR(true),
    PUSH_ENABLE_OK(false),
    PUSH_ENABLE_REJECTED(true),
    PUSH_ENABLE_ERROR(true),
    PUSH_SHOWN_CONTENT(false),
    PUSH_SHOWN_GENERIC(false),
    /**
     * Skips and suppressions are expected outcomes, so they log at info level.
     */
    PUSH_SKIPPED_OWN(false),
    PUSH_SKIPPED_DUPLICATE(false),
    PUSH_SUPPRESSED_VISIBLE(false),
    PUSH_NOTIFY_BLOCKED(true),
    PUSH_NOTIFY_FAILED(true),
    PUSH_DISABLE_OK(false),
    PUSH_DISABLE_FAILED(true),
    PUSH_STALE_RETRY(false),
    PUSH_STALE_GENERIC(false),
    PUSH_ROOM_UNMAPPED(true),

    // Notification deep links / room routing
    NOTIFICATION_ROOM_OPENED(false),
    NOTIFICATION_ROOM_NOT_FOUND(true),
    NOTIFICATION_ROOM_FALLBACK(true),

    // Attachments
    ATTACHMENT_UPLOAD_FAILED(true),
    ATTACHMENT_DOWNLOAD_FAILED(true),

    // Message actions
    MESSAGE_ACTION_FAILED(true),
    /**
     * The semicolon ends the constant list. It is required because the companion object follows.
     */
    ;

    /**
     * Stored log lines hold the constant's name, so renaming or removing a constant makes older
     * entries resolve to null. Adding new constants does not affect older entries.
     */
    companion object {
        /** Resolves a stored event code back to its enum, or null when it doesn't map to a known event. */
        fun fromCode(code: String): DiagEvent? = entries.firstOrNull { it.name == code }
    }
}
