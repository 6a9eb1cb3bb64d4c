/*
 * Pairs each connection state with a wire string; fromWire does an exact, case-sensitive match and
 * returns null otherwise.
 */
package com.galrinia.chat.telemetry

/**
 * Состояния соединения. Строковые значения — wire-константы.
 */
enum class ConnectionState(val wire: String) {
    CONNECTING("connecting"),
    AUTHENTICATED("authenticated"),
    CLOSING("closing"),
    CLOSED("closed"),
    ERROR("error"),
    ;

    companion object {
        fun fromWire(v: String): ConnectionState? = entries.find { it.wire == v }
    }
}
