package com.galrinia.chat.media

/** Audio-playback state machine status + per-row-relevant scalars. */
data class AudioUiState(
    val attachmentId: String? = null,
    val status: AudioStatus = AudioStatus.IDLE,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
) {
    /** Convenience: row status for an id (IDLE when not the active item). */
    fun statusFor(id: String): AudioStatus =
        if (attachmentId == id) status else AudioStatus.IDLE
}
