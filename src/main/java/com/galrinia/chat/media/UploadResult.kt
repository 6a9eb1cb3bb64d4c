package com.galrinia.chat.media

/**
 * Outcome of one upload attempt, returned as a value rather than thrown.
 */
sealed class UploadResult {
    /**
     * attachmentId is nullable, so a success may carry no id.
     */
    data class Ok(val attachmentId: String?) : UploadResult()
    data object Cancelled : UploadResult()
    data class Failed(val error: MediaError) : UploadResult()
}
