package com.galrinia.chat.ui

import com.galrinia.chat.xmpp.MessageFastening
import java.time.Instant

// A fastening keyed back to the message it applies to.
data class MessageAction(
    val senderJid: String,
    val stanzaId: String?,
    val messageId: String?,
    val timestamp: Instant?,
    val fastening: MessageFastening
)
