/*
 * Identifies a message by sender and ids; data-class equality compares all four fields.
 */
package com.galrinia.chat.ui

data class MessageIdentity(
    val senderJid: String,
    val stanzaId: String?,
    val messageId: String?,
    val attachmentId: String? = null,
)
