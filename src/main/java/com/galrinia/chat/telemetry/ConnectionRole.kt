/*
 * Pairs each connection role with a wire string; fromWire returns null for any unmatched input.
 */
package com.galrinia.chat.telemetry

/**
 * Роли соединения. Строковые значения — wire-константы.
 */
enum class ConnectionRole(val wire: String) {
    FOREGROUND("foreground"),
    BACKGROUND_SYNC("background_sync"),
    ;

    companion object {
        fun fromWire(v: String): ConnectionRole? = entries.find { it.wire == v }
    }
}
