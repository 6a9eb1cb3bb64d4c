/*
 * Wraps cancelling one pending upload as a no-argument callback that a UI control can hold. When
 * invoked, it passes the shared upload maps, the pump reference and the conversation state to
 * cancelUpload, along with this upload's id.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState
import com.galrinia.chat.media.PickedFile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

// Cancel an upload without sending it.
internal class CancelUploadAction(
    private val upload: PendingUpload,
    private val uploadReplies: MutableMap<String, String>,
    private val uploadJobs: MutableMap<String, Job>,
    private val reconcileJobs: MutableMap<String, Job>,
    private val pumpUploads: Ref.ObjectRef<() -> Unit>,
    private val convo: MutableState<ConversationState>,
    private val uploadSources: MutableMap<String, PickedFile>,
) : () -> Unit {
    override fun invoke() {
        // Only the id is passed on, so cancelUpload looks up the entry by id rather than using the
        // upload captured at construction.
        cancelUpload(uploadReplies, uploadJobs, reconcileJobs, pumpUploads, convo, uploadSources, upload.id)
    }
}
