/*
 * Maps connection open and retry reasons to fixed wire strings and back, using an exact,
 * case-sensitive comparison.
 */
package com.galrinia.chat.telemetry

/**
 * Причины открытия/ретрая соединения. Строковые значения — wire-константы.
 */
enum class ConnectionReason(val wire: String) {
    USER_OPEN("user_open"),
    APP_BACKGROUND("app_background"),
    FOREGROUND_RESUME("foreground_resume"),
    PUSH_SYNC("push_sync"),
    RETRY("retry"),
    LOGOUT("logout"),
    NETWORK_ERROR("network_error"),
    TIMEOUT("timeout"),
    UNKNOWN("unknown"),
    ;

    companion object {
        /**
         * Unrecognized strings return null rather than UNKNOWN; for example, "Retry" yields null.
         */
        fun fromWire(v: String): ConnectionReason? = entries.find { it.wire == v }
    }
}
