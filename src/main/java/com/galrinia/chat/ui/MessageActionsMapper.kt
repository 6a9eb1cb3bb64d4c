/*
 * Supplies a remembered function that lists the menu actions allowed for a message.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galrinia.chat.net.MessageActionLimits

/**
 * Rebuilt only when messageLimits changes; a null value is passed to actionsFor unchanged.
 */
@Composable
internal fun rememberMessageActions(
    messageLimits: MessageActionLimits?,
): (ChatMessage) -> List<MessageMenuAction> = remember(messageLimits) {
    { message: ChatMessage -> actionsFor(messageLimits, message) }
}
