package com.galrinia.chat.ui

import com.galrinia.chat.xmpp.MessageFastening

/**
 * True when two actions are the same event: by stanza id when both have one, otherwise by sender and
 * then by message id or, failing that, by fastening.
 */
fun isSameAction(a: MessageAction, b: MessageAction): Boolean {
    val aStanza = a.stanzaId
    val bStanza = b.stanzaId
    // When both actions carry a stanza id, it alone decides, even if the senders differ.
    if (aStanza != null && bStanza != null) return aStanza == bStanza
    if (a.senderJid != b.senderJid) return false
    val aMessage = a.messageId
    val bMessage = b.messageId
    if (aMessage != null && bMessage != null) return aMessage == bMessage
    return a.fastening == b.fastening
}

/** Appends an action unless the same action is already present. */
fun ConversationState.withAction(action: MessageAction): ConversationState {
    if (actions.any { isSameAction(it, action) }) return this
    return copy(actions = actions + action)
}

/** Merges a loaded history page and puts its actions before the live-only ones, without duplicates. */
fun ConversationState.withHistoryAndActions(
    history: List<ChatMessage>,
    live: List<ChatMessage>,
    historyActions: List<MessageAction>,
): ConversationState {
    val merged = withHistory(history, live)
    // Drops live actions already in the history page, so the history copy and its position win.
    val liveOnly = actions.filterNot { live -> historyActions.any { isSameAction(it, live) } }
    // The fold also removes duplicates within the history actions themselves, keeping the first.
    val combined = (historyActions + liveOnly).fold(mutableListOf<MessageAction>()) { out, action ->
        if (out.none { isSameAction(it, action) }) out += action
        out
    }
    return merged.copy(actions = combined)
}

/**
 * Projects fastenings onto ordered messages. Edits and retractions only apply to the sender's own
 * messages, and deleted messages ignore any later action.
 */
fun applyActions(messages: List<ChatMessage>, actions: List<MessageAction>): List<ChatMessage> {
    if (actions.isEmpty()) return messages
    val projected = messages.toMutableList()
    val byStanza = HashMap<String, Int>()
    // putIfAbsent keeps the earliest message when two messages share a stanza id.
    messages.forEachIndexed { index, message -> message.stanzaId?.let { byStanza.putIfAbsent(it, index) } }
    val editedByReplacement = HashMap<String, Int>()

    actions.forEach { action ->
        val fastening = action.fastening
        // Tries parentId first, then targetId, then an earlier edit's stanza id, so an edit of an
        // edit still reaches the original. That lookup only works if the earlier edit comes first
        // in the list.
        val targetIndex = fastening.parentId?.let(byStanza::get)
            ?: byStanza[fastening.targetId]
            ?: editedByReplacement[fastening.targetId]
            ?: return@forEach
        val message = projected[targetIndex]
        // A retracted message ignores every later action, reactions included.
        if (message.deleted) return@forEach
        val authorized = fastening is MessageFastening.Reaction || message.senderJid == action.senderJid
        if (!authorized) return@forEach
        projected[targetIndex] = when (fastening) {
            is MessageFastening.Reaction -> {
                // A blank emoji removes the sender's reaction. A non-blank one replaces it, so
                // each sender has one reaction.
                val reactions = if (fastening.emoji.isBlank()) {
                    message.reactions - action.senderJid
                } else {
                    message.reactions + (action.senderJid to fastening.emoji)
                }
                message.copy(reactions = reactions)
            }
            is MessageFastening.Edit -> {
                // Messages with an attachment cannot be edited.
                if (message.attachment != null) return@forEach
                action.stanzaId?.let { editedByReplacement[it] = targetIndex }
                // An edit without a stanza id keeps the previous lastEditId.
                val editId = action.stanzaId ?: message.lastEditId
                message.copy(body = fastening.newBody, edited = true, lastEditId = editId)
            }
            is MessageFastening.Retract -> message.copy(body = "", attachment = null, deleted = true, edited = false)
        }
    }
    return projected
}

/** Finds the replied-to message among the displayed ones, or [ReplyPreview.Missing]. */
fun replyPreviewFor(replyToId: String, displayed: List<ChatMessage>): ReplyPreview {
    // The first displayed message with a matching stanza id wins.
    return displayed.firstOrNull { it.stanzaId == replyToId }?.let(ReplyPreview::Found)
        ?: ReplyPreview.Missing
}
