package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState

import com.galrinia.chat.media.AttachmentMeta

// Progress callback for an attachment download.
internal fun updateDownloadProgress(
    meta: AttachmentMeta,
    pct: Int?,
    downloads: MutableState<Map<String, DownloadUi>>,
) {
    // Only update a download that is still in progress.
    if (downloadsOf(downloads)[meta.id] is DownloadUi.Progress) {
        // pct may be null and is stored unchanged; only this id's entry is replaced.
        setDownloads(downloads, downloadsOf(downloads) + (meta.id to DownloadUi.Progress(pct)))
    }
}
