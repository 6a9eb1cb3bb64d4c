package com.galrinia.chat.xmpp

/**
 * The presence state to display for [userId]: `null` when presence is not [enabled] or [userId]
 * is blank, UNKNOWN for an unknown user, else the tracked state.
 */
fun presenceFor(enabled: Boolean, states: Map<String, PresenceState>, userId: String?): PresenceState? {
    if (!enabled || userId.isNullOrBlank()) return null
    // A user missing from the map is UNKNOWN; null is kept for "don't show presence".
    return states[userId] ?: PresenceState.UNKNOWN
}
