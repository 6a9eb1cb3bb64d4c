/*
 * Runs the file-picker result through inspection and into the upload queue, one file at a time.
 * Each file is inspected on the IO dispatcher, then takes one of three paths: a blocked file or an
 * unreadable file shows a snackbar, and an accepted file is queued. A queued file is given a new
 * upload id that keys uploadSources, uploadReplies and its PendingUpload draft. After each queued
 * file the pump stored in pumpUploads is invoked, so that function must be set before any accepted
 * file arrives.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.galrinia.chat.R
import com.galrinia.chat.media.MediaRepository
import com.galrinia.chat.media.PickedFile

import java.util.UUID

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// Inspect each picked file off the main thread, report the rejected ones, and queue the rest for upload.
// Each queued file gets its own upload id, with the replied-to message remembered for it.
internal suspend fun pickFilesAndUpload(
    uris: List<Uri>,
    context: Context,
    uploadSources: MutableMap<String, PickedFile>,
    replyId: String?,
    uploadReplies: MutableMap<String, String>,
    pumpUploads: Ref.ObjectRef<() -> Unit>,
    media: MediaRepository,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    convo: MutableState<ConversationState>,
    reconcileJobs: MutableMap<String, Job>,
) {
    // Files are handled in list order, and each inspection finishes before the next starts; an
    // empty list does nothing.
    for (uri in uris) {
        // Inspection reads through the content resolver, so it runs off the main thread and the
        // loop resumes once it returns.
        val inspected = withContext(Dispatchers.IO) {
            PickedFile.inspect(context.contentResolver, uri, media.stagingDir)
        }
        when (inspected) {
            is PickedFile.Inspect.Blocked -> {
                // Say why, naming the file when its name is known.
                val why = blockedMessage(context, inspected.reason)
                // When the name is known, the reason is wrapped in a string that also names the
                // file; otherwise the bare reason is shown.
                val message = inspected.name?.let { name ->
                    context.getString(R.string.attach_blocked_named, name, why)
                } ?: why
                showSnack(scope, snackbarHostState, message)
            }

            PickedFile.Inspect.Unreadable ->
                showSnack(scope, snackbarHostState, context.getString(R.string.attach_unreadable))

            is PickedFile.Inspect.Ok -> {
                val uploadId = UUID.randomUUID().toString()
                val picked = inspected.file
                // The source is stored before commit, which receives uploadSources.
                uploadSources[uploadId] = picked
                // A null replyId leaves uploadReplies without an entry for this upload.
                replyId?.let { uploadReplies[uploadId] = it }
                // The draft is appended after the existing drafts as Queued. The pump runs next
                // and throws if pumpUploads holds no function.
                commit(
                    reconcileJobs, convo, uploadSources, convo.value.withUploads { drafts ->
                        drafts + PendingUpload(
                            uploadId, picked.fileName, picked.mimeType,
                            picked.size, inspected.kind, UploadState.Queued,
                        )
                    },
                )
                (pumpUploads.element
                    ?: throw UninitializedPropertyAccessException("lateinit property pumpUploads has not been initialized"))
                    .invoke()
            }
        }
    }
}
