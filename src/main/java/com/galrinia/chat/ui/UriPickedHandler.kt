/*
 * Forwards a picked content Uri to handleUriPicked, so the picker result can be passed as a
 * function taking a Uri. Unlike the attachment handlers, it captures no activity launcher.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galrinia.chat.media.MediaRepository
import kotlinx.coroutines.CoroutineScope

private class UriPickedHandler(
    private val uploads: MutableMap<String, com.galrinia.chat.model.ChatMessage>,
    private val scope: CoroutineScope,
    private val pendingState: MutableState<List<PendingAttachment>>,
    private val busyState: MutableState<Boolean>,
    private val repository: MediaRepository,
    private val context: Context,
    private val onDone: () -> Unit,
    private val snackbarHostState: SnackbarHostState
) : (Uri) -> Unit {

    /**
     * The captured uploads map and the pending and busy states are shared references, so whatever
     * handleUriPicked writes to them reaches the screen.
     */
    override fun invoke(uri: Uri) {
        handleUriPicked(
            uploads,
            scope,
            pendingState,
            busyState,
            repository,
            context,
            onDone,
            snackbarHostState,
            uri
        )
    }
}
