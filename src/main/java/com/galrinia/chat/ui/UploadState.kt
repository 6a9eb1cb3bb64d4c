package com.galrinia.chat.ui

import com.galrinia.chat.media.MediaError

/**
 * State of a single outgoing attachment upload.
 */
sealed class UploadState {
    data object Queued : UploadState()
    /**
     * total may be zero or negative when the size is unknown, and progressPercent then reports 0.
     */
    data class Sending(val sent: Long, val total: Long) : UploadState()
    /**
     * Finished uploading. [attachmentId] is the server id of the attachment, or
     * `null` when it is not known.
     */
    data class Sent(val attachmentId: String?) : UploadState()
    /**
     * Sent, but delivery is not confirmed yet. [attachmentId] is the server id of
     * the attachment, or `null` when it is not known.
     */
    data class Unconfirmed(val attachmentId: String?) : UploadState()
    data class Failed(val error: MediaError) : UploadState()
}
