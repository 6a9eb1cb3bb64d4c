package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.galrinia.chat.media.AttachmentMeta

import kotlinx.coroutines.Job

/** Cancel an in-flight download and drop its state. */
@Composable
internal fun rememberDownloadCancel(
    downloadJobs: MutableMap<String, Job?>,
    downloads: MutableState<Map<String, DownloadUi>>,
): (AttachmentMeta) -> Unit =
    remember(downloadJobs, downloads) {
        { it: AttachmentMeta -> cancelDownload(downloadJobs, downloads, it) }
    }
