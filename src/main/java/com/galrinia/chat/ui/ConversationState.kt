package com.galrinia.chat.ui

/** Estado de la conversación; `displayed` son los mensajes con las acciones aplicadas. */
data class ConversationState(val messages: List<ChatMessage> = emptyList(), val uploads: List<PendingUpload> = emptyList(), val actions: List<MessageAction> = emptyList()) {
    /**
     * Computed once per instance on first read; each copy, such as withUploads, recomputes it.
     */
    val displayed: List<ChatMessage> by lazy { applyActions(this.messages, this.actions) }
    inline fun withUploads(change: (List<PendingUpload>) -> List<PendingUpload>): ConversationState = this.copy(uploads = change(this.uploads))
    }
