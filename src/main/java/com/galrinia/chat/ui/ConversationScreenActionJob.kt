/*
 * Pairs one MessageAction with the shared screen state it touches; run drops the action's message
 * id from pendingActionIds, then passes commit the job and upload maps, the state holder and a new
 * state from convo.value.withAction.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState
import com.galrinia.chat.media.PickedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Applies one message action to the conversation state and clears its pending marker. */
internal class ConversationScreenActionJob(
    val action: MessageAction,
    val pendingActionIds: MutableSet<String>,
    val convo: MutableState<ConversationState>,
    val reconcileJobs: MutableMap<String, Job>,
    val uploadSources: MutableMap<String, PickedFile>
) {
    suspend fun run(scope: CoroutineScope) {
        val messageId = action.messageId
        // A null id skips only the pending cleanup, and the action is still applied.
        if (messageId != null) {
            pendingActionIds.remove(messageId)
        }
        commit(
            reconcileJobs,
            convo,
            uploadSources,
            convo.value.withAction(action)
        )
    }
}
