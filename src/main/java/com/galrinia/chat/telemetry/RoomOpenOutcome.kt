package com.galrinia.chat.telemetry

/**
 * Итог одной попытки открытия комнаты.
 */
enum class RoomOpenOutcome {
    /**
     * Unlike sibling enums, carries no wire string and no fromWire lookup.
     */
    FOUND,
    FALLBACK,
    NOT_FOUND,
    AUTH_EXPIRED,
}
