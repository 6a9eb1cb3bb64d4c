package com.galrinia.chat.ui

/** Tracks the permissions already requested within one permission cycle,
 *  so that none is requested twice in the same cycle. */
class MediaPermissionCycle {
    private var asked: Set<String> = emptySet()
    /** Start a cycle; the given permissions are marked as already asked. */
    fun begin(permissions: List<String>) { asked = permissions.toSet() }
    /** Permissions of this query to actually request: missing ones not yet requested in this cycle. */
    fun additional(missing: List<String>): List<String> {
        // E.g. after begin([A]), additional([A, B, B]) returns [B]; a repeat call returns an empty
        // list.
        val request = missing.distinct().filter { it !in asked }
        asked = asked + request
        return request
    }
}
