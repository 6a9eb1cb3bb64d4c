/*
 * Attachment download state: percent progress, finished file with MIME type, or failure.
 */
package com.galrinia.chat.ui

sealed class DownloadUi {
    data class Progress(val percent: Int?) : DownloadUi()
    data class Done(val uri: String, val mimeType: String) : DownloadUi()
    data object Failed : DownloadUi()
}
