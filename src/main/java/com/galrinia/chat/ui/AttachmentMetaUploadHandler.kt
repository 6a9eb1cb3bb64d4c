/*
 * Forwards attachment metadata to handleAttachmentMetaUpload, so that the upload step can be
 * passed as a function taking AttachmentMeta. Its constructor is the same as
 * AttachmentMetaHandler's, and the two differ only in which top-level function they call.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.MediaRepository
import kotlinx.coroutines.CoroutineScope

private class AttachmentMetaUploadHandler(
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val context: Context,
    private val uploads: MutableMap<String, com.galrinia.chat.model.ChatMessage>,
    private val scope: CoroutineScope,
    private val pendingState: MutableState<List<PendingAttachment>>,
    private val busyState: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val repository: MediaRepository,
    private val onDone: () -> Unit
) : (AttachmentMeta) -> Unit {

    /**
     * The shared uploads map, pending and busy states and onDone callback are passed by reference,
     * so any updates the callee makes reach the screen's state directly.
     */
    override fun invoke(meta: AttachmentMeta) {
        handleAttachmentMetaUpload(
            launcher,
            context,
            uploads,
            scope,
            pendingState,
            busyState,
            snackbarHostState,
            repository,
            onDone,
            meta
        )
    }
}
