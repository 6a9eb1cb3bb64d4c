package com.galrinia.chat.ui

import androidx.compose.runtime.DisposableEffectResult

import com.galrinia.chat.net.Room
import com.galrinia.chat.push.ConversationVisibility

// A DisposableEffectResult that marks the room's conversation as hidden on dispose.
class VisibilityDisposable(private val room: Room) : DisposableEffectResult {
    /**
     * Uses the room captured when this object was created.
     */
    override fun dispose() = ConversationVisibility.hidden(room.id)
}
