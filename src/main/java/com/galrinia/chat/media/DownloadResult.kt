/*
 * Outcome of a download: bytes written and content type, a MediaError failure, or cancellation.
 */
package com.galrinia.chat.media

sealed class DownloadResult {

    data class Ok(
        val bytes: Long,
        val contentType: String?,
    ) : DownloadResult()

    data class Failed(val error: MediaError) : DownloadResult()

    data object Cancelled : DownloadResult()
}
