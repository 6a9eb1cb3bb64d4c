package com.galrinia.chat.ui

import com.galrinia.chat.media.MediaKind

/** A file queued for upload. */
data class PendingUpload(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    val kind: MediaKind,
    val state: UploadState,
    /** Retries used so far. */
    val retries: Int = 0,
)
