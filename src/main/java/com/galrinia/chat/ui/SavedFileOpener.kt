package com.galrinia.chat.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galrinia.chat.media.AttachmentMeta

import kotlinx.coroutines.CoroutineScope

/** Open a saved download. */
@Composable
internal fun rememberOpenSaved(
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): (AttachmentMeta, DownloadUi.Done) -> Unit = remember(context, scope) {
    { m: AttachmentMeta, done: DownloadUi.Done ->
        openSaved(context, scope, snackbarHostState, m, done)
    }
}
