package com.galrinia.chat.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.MediaRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Start saving an attachment to the device. */
@Composable
internal fun rememberDownloadStarter(
    safSaver: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    downloadJobs: MutableMap<String, Job?>,
    scope: CoroutineScope,
    downloads: MutableState<Map<String, DownloadUi>>,
    pendingSafSave: MutableState<AttachmentMeta?>,
    snackbarHostState: SnackbarHostState,
    media: MediaRepository,
    onSessionExpired: () -> Unit,
): (AttachmentMeta) -> Unit = remember(
    downloads, safSaver, scope, context, downloadJobs, media, onSessionExpired,
) {
    { it: AttachmentMeta ->
        startDownload(
            safSaver,
            context,
            downloadJobs,
            scope,
            downloads,
            pendingSafSave,
            snackbarHostState,
            media,
            onSessionExpired,
            it,
        )
    }
}
