package com.galrinia.chat.ui

import com.galrinia.chat.media.AttachmentMeta
import java.time.Instant

/**
 * One message in the chat timeline. Immutable snapshot.
 */
data class ChatMessage(
    val senderJid: String,
    val senderUserId: String?,
    val body: String,
    val timestamp: Instant?,
    val isMine: Boolean,
    val read: Boolean = false,
    val attachment: AttachmentMeta? = null,
    val stanzaId: String? = null,
    val messageId: String? = null,
    val localEcho: Boolean = false,
    val replyToId: String? = null,
    val forwarded: Boolean = false,
    val deleted: Boolean = false,
    val edited: Boolean = false,
    val lastEditId: String? = null,
    val reactions: Map<String, String> = emptyMap(),
)
