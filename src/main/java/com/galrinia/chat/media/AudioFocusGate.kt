package com.galrinia.chat.media

/** Port seam: audio-focus acquire/abandon so the controller is JVM-testable. */
interface AudioFocusGate {
    /** Request focus; return true if granted (or no gating needed). [onLoss] fires when focus is taken away. */
    fun request(onLoss: () -> Unit): Boolean

    /** Release focus (no-op when we never held it). */
    fun abandon()
}
