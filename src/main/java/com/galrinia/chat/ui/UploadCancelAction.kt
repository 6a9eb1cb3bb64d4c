/*
 * Builds a remembered no-argument callback that cancels one pending upload, handing its id and the
 * shared upload bookkeeping to cancelUpload.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.galrinia.chat.media.PickedFile

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

/** Cancel an outgoing upload. */
@Composable
internal fun rememberCancelUpload(
    up: PendingUpload,
    uploadReplies: MutableMap<String, String>,
    uploadJobs: MutableMap<String, Job>,
    reconcileJobs: MutableMap<String, Job>,
    pumpUploads: Ref.ObjectRef<() -> Unit>,
    convo: MutableState<ConversationState>,
    uploadSources: MutableMap<String, PickedFile>,
): () -> Unit = remember(
    up, uploadReplies, uploadJobs, reconcileJobs, pumpUploads, convo, uploadSources,
) {
    {
        // Only up.id is passed, so entries are found by that key; passing the ObjectRef instead of
        // its element lets cancelUpload use whichever pump function is stored when the call runs.
        cancelUpload(
            uploadReplies,
            uploadJobs,
            reconcileJobs,
            pumpUploads,
            convo,
            uploadSources,
            up.id,
        )
    }
}
