package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState

import com.galrinia.chat.media.PickedFile

import kotlinx.coroutines.Job

// Add an incoming live message to the conversation state, and record it while a fetch is active.
internal fun addIncomingMessage(
    message: ChatMessage, liveDuringFetch: LiveDuringFetch,
    convo: MutableState<ConversationState>, reconcileJobs: MutableMap<String, Job>, uploadSources: MutableMap<String, PickedFile>,
) {
    // The message is committed whether or not a fetch is active; the fetch buffer also receives it
    // only while one is running.
    commit(reconcileJobs, convo, uploadSources, convo.value.withIncoming(message))
    if (liveDuringFetch.active) liveDuringFetch.items.add(message)
}
