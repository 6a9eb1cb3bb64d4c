/*
 * Gives the message menu a remembered handler that passes the chosen message and action to
 * onMenuAction, together with the screen's editing, reply, input, delete-confirmation, reaction
 * and forwarding states.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Keyed on the six state holders rather than their values, so the same lambda survives
 * recomposition while onMenuAction works on their current contents.
 */
@Composable
internal fun rememberMenuAction(
    editing: MutableState<ChatMessage?>,
    replyTo: MutableState<ChatMessage?>,
    input: MutableState<String>,
    confirmDelete: MutableState<ChatMessage?>,
    reactTarget: MutableState<ChatMessage?>,
    forwardTarget: MutableState<ChatMessage?>,
): (ChatMessage, MessageMenuAction) -> Unit = remember(
    editing, replyTo, input, confirmDelete, reactTarget, forwardTarget,
) {
    { m: ChatMessage, a: MessageMenuAction ->
        onMenuAction(
            editing,
            replyTo,
            input,
            confirmDelete,
            reactTarget,
            forwardTarget,
            m,
            a,
        )
    }
}
