package com.galrinia.chat.push

// Last-message preview.
data class LatestMessage(
    val senderJid: String,
    val body: String,
    val stanzaId: String?,
)
