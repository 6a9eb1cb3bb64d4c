package com.galrinia.chat.push

/**
 * The currently visible conversation, held only in memory; after process death no room counts as visible.
 */
object ConversationVisibility {
    /**
     * Volatile so threads other than the UI thread read the latest value.
     */
    @Volatile
    var visibleRoomId: String? = null
        private set

    fun shown(roomId: String) {
        visibleRoomId = roomId
    }

    fun hidden(roomId: String) {
        // Clears only if this room is still shown, so a late hide cannot undo a newer shown().
        if (visibleRoomId == roomId) visibleRoomId = null
    }
}
