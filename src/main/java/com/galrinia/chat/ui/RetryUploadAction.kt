/*
 * Re-queues one pending upload with its retry count raised by one, then runs the upload pump so
 * the queue is processed again.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState
import com.galrinia.chat.media.PickedFile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

// Retry: re-queue with one more retry counted, then kick the upload pump.
internal class RetryUploadAction(
    private val pumpUploads: Ref.ObjectRef<() -> Unit>,
    private val convo: MutableState<ConversationState>,
    private val upload: PendingUpload,
    private val reconcileJobs: MutableMap<String, Job>,
    private val uploadSources: MutableMap<String, PickedFile>,
) : () -> Unit {
    /**
     * If pumpUploads has not been set, this throws UninitializedPropertyAccessException after the
     * state change is already committed.
     */
    override fun invoke() {
        // The commit happens before the pump runs, so the pump sees the upload as Queued. Each
        // invocation adds one to retries, with no cap here.
        commit(reconcileJobs, convo, uploadSources, convo.value.withUploads {
            it.update(upload.id) { u -> u.copy(state = UploadState.Queued, retries = u.retries + 1) }
        })
        (pumpUploads.element
            ?: throw UninitializedPropertyAccessException("lateinit property pumpUploads has not been initialized"))()
    }
}
