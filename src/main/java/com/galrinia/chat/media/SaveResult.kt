package com.galrinia.chat.media

import android.net.Uri

/** Outcome of saving a media file. */
sealed class SaveResult {
    /**
     * Carries where the file ended up and the MIME type it was saved with.
     */
    data class Ok(val uri: Uri, val mimeType: String) : SaveResult()
    data object Cancelled : SaveResult()
    data class Failed(val error: MediaError) : SaveResult()
}
