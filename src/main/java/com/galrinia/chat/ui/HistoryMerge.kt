package com.galrinia.chat.ui

/**
 * Two identities match by stanza id when both have one, else by attachment id when both have one,
 * else by the same sender with an equal, non-null message id.
 */
internal fun isSameMessage(a: MessageIdentity, b: MessageIdentity): Boolean = when {
    // When both have a stanza id, only it decides; differing stanza ids never fall back to other
    // fields.
    a.stanzaId != null && b.stanzaId != null -> a.stanzaId == b.stanzaId
    a.attachmentId != null && b.attachmentId != null -> a.attachmentId == b.attachmentId
    // Without shared ids, messages from different senders never match.
    a.senderJid != b.senderJid -> false
    else -> a.messageId != null && a.messageId == b.messageId
}

/**
 * Appends the live messages that are not already in [history]. Each history entry can match at most
 * one live message; matches are searched from the end of the history.
 */
internal fun <T> mergeHistoryWithLive(
    history: List<T>,
    live: List<T>,
    identity: (T) -> MessageIdentity,
): List<T> {
    // With no live messages, the same history list is returned.
    if (live.isEmpty()) return history
    val persistedIdentities = history.map(identity)
    val consumed = BooleanArray(history.size)
    val fresh = mutableListOf<T>()

    for (message in live) {
        val liveId = identity(message)
        // Consumed entries are skipped, so history [A] with live [A, A] yields [A, A].
        val matchIndex = persistedIdentities.indices.reversed().firstOrNull { index ->
            !consumed[index] && isSameMessage(persistedIdentities[index], liveId)
        }
        if (matchIndex != null) consumed[matchIndex] = true else fresh += message
    }
    return history + fresh
}
