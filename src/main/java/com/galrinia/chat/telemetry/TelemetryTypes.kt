package com.galrinia.chat.telemetry

/** UUID shape accepted for event IDs and session IDs on the wire. */
val UUID_REGEX = Regex(
    "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
)

/** Trim and lowercase an event ID; null for anything that is not a UUID. */
fun normalizeEventId(raw: String?): String? =
    raw?.trim()?.lowercase()?.takeIf { it.matches(UUID_REGEX) }

/** Translate an open outcome to the terminal room stage the open produces. */
fun roomStageFor(outcome: RoomOpenOutcome): Pair<TelemetryStage, StageReason?> = when (outcome) {
    // A fallback open still counts as ready, with no reason.
    RoomOpenOutcome.FOUND, RoomOpenOutcome.FALLBACK -> TelemetryStage.ROOM_READY to null
    RoomOpenOutcome.NOT_FOUND -> TelemetryStage.ROOM_FAILED to StageReason.ROOM_NOT_FOUND
    RoomOpenOutcome.AUTH_EXPIRED -> TelemetryStage.ROOM_FAILED to StageReason.AUTH_EXPIRED
}

/**
 * Resolve the event ID a launch intent should correlate to. A history-launched
 * open yields no event ID.
 */
fun openedEventId(launchedFromHistory: Boolean, rawEventId: String?): String? =
    if (launchedFromHistory) null else normalizeEventId(rawEventId)
