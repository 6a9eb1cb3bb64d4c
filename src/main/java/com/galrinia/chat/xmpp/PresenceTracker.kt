package com.galrinia.chat.xmpp

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks user-to-user online state keyed by the local userId (JID localpart).
 *
 * A user is online while any of their resources is available, and a roster entry that
 * returns no presence is pessimistically marked OFFLINE.
 */
class PresenceTracker {

    /** userId -> available resources. Presence of ANY resource means the user is online. */
    private val resources = mutableMapOf<String, MutableSet<String>>()
    private val lock = Any()

    private val _states = MutableStateFlow<Map<String, PresenceState>>(emptyMap())
    val states: StateFlow<Map<String, PresenceState>> = _states.asStateFlow()

    fun onPresence(userId: String, resource: String?, available: Boolean) {
        if (userId.isBlank()) return
        synchronized(lock) {
            // The entry is created even for an unavailable update, so a user first seen going
            // unavailable shows OFFLINE, not UNKNOWN.
            val set = resources.getOrPut(userId) { mutableSetOf() }
            // A resource-less presence is held as the "" placeholder.
            val res = resource ?: ""
            if (available) {
                set.add(res)
            } else if (res.isEmpty()) {
                set.clear() // resource-less unavailable: the user is fully gone
            } else {
                set.remove(res)
                set.remove("") // a targeted unavailable clears the resource-less placeholder too
            }
            // Publishing inside the lock keeps emitted snapshots in the same order as the
            // mutations.
            publish()
        }
    }

    /** A roster contact that returned no presence: pessimistically offline (never clobber a live one). */
    fun onRosterOffline(userId: String) {
        if (userId.isBlank()) return
        synchronized(lock) {
            if (!resources.containsKey(userId)) {
                resources[userId] = mutableSetOf()
                publish()
            }
        }
    }

    fun reset() {
        synchronized(lock) {
            resources.clear()
            // Emits an empty map, so every user reads as UNKNOWN again.
            publish()
        }
    }

    /** Current state of [userId], or UNKNOWN for anyone we have never heard from. */
    fun stateOf(userId: String): PresenceState = _states.value[userId] ?: PresenceState.UNKNOWN

    private fun publish() {
        // An empty set stays in the map as OFFLINE rather than being dropped.
        _states.value = resources.mapValues { (_, res) -> if (res.isEmpty()) PresenceState.OFFLINE else PresenceState.ONLINE }
    }
}
