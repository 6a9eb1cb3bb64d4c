package com.galrinia.chat.xmpp

/**
 * Non-displayed metadata carried on an inbound message: the reply-to id, an edit/retract/
 * reaction fastening, the retracted flag, or the forwarded marker.
 */
data class MessageActionInfo(
    val replyToId: String? = null,
    val fastening: MessageFastening? = null,
    val retracted: Boolean = false,
    val forwarded: Boolean = false,
)
