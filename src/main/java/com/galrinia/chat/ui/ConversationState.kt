package com.galrinia.chat.ui

import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.AttachmentStanza
import java.time.Instant

/** Estado de la conversación; `displayed` son los mensajes con las acciones aplicadas. */
data class ConversationState(val messages: List<ChatMessage> = emptyList(), val uploads: List<PendingUpload> = emptyList(), val actions: List<MessageAction> = emptyList()) {
    /**
     * Computed once per instance on first read; each copy, such as withUploads, recomputes it.
     */
    val displayed: List<ChatMessage> by lazy { applyActions(this.messages, this.actions) }
    inline fun withUploads(change: (List<PendingUpload>) -> List<PendingUpload>): ConversationState = this.copy(uploads = change(this.uploads))
    }

fun ChatMessage.identity() = MessageIdentity(senderJid, stanzaId, messageId, attachment?.id)

// True when `msg` is the server's copy of the message this client sent as a
// local echo: same attachment id, or same message id.
fun matchesEcho(
    echo: ChatMessage,
    msg: ChatMessage,
): Boolean =
    echo.localEcho &&
        !msg.localEcho &&
        ((msg.attachment?.id != null && msg.attachment.id == echo.attachment?.id) ||
            (msg.messageId != null && msg.messageId == echo.messageId))

// Carry the original send time and the known attachment onto a server echo,
// which is outgoing and no longer a local echo.
private fun enrich(
    echo: ChatMessage,
    server: ChatMessage,
) =
    server.copy(
        timestamp = server.timestamp ?: echo.timestamp,
        isMine = true,
        attachment = server.attachment ?: echo.attachment,
        localEcho = false,
    )

// Successful uploads whose echo has actually surfaced stay out of the banner.
private fun prunedAgainst(
    uploads: List<PendingUpload>,
    rendered: List<ChatMessage>,
): List<PendingUpload> {
    if (uploads.isEmpty()) {
        return uploads
    }
    return pruneDelivered(
        uploads,
        deliveredAttachmentIds = rendered.mapNotNull { it.attachment?.id }.toSet(),
        deliveredMessageIds = rendered.mapNotNull { it.messageId }.toSet(),
    )
}

// Settles the upload `id`. With a safe attachment id the upload leaves the
// queue and, unless already rendered, a local-echo bubble is added for it;
// otherwise the upload is only marked as sent.
fun ConversationState.uploadAccepted(
    id: String,
    attachmentId: String?,
    now: Instant,
    myBareJid: String?,
): ConversationState {
    val upload = uploads.find { it.id == id } ?: return this
    // A missing or unsafe attachment id keeps the upload queued, marked sent with no id, so no
    // bubble is built from an id that fails the check.
    if (attachmentId == null || !AttachmentStanza.isSafeId(attachmentId)) {
        return withUploads { it.update(id) { u -> u.copy(state = UploadState.Sent(null)) } }
    }
    val remaining = uploads.filterNot { it.id == id }
    // Already rendered: only drop the upload from the queue.
    if (messages.any { it.attachment?.id == attachmentId || it.messageId == id }) {
        return copy(uploads = remaining)
    }
    val reconciled =
        ChatMessage(
            senderJid = myBareJid.orEmpty(),
            senderUserId = myBareJid?.substringBefore("@")?.takeIf { it.isNotBlank() },
            body = "",
            timestamp = now,
            isMine = true,
            attachment = AttachmentMeta(attachmentId, upload.name, upload.mimeType, upload.size, null),
            messageId = id,
            localEcho = true,
        )
    return copy(messages = messages + reconciled, uploads = remaining)
}

fun ConversationState.withIncoming(msg: ChatMessage): ConversationState {
    // A server copy replaces its local echo in place, so the bubble keeps its position instead of
    // being appended again.
    val echoIdx = messages.indexOfFirst { matchesEcho(it, msg) }
    if (echoIdx >= 0) {
        val updated =
            messages.toMutableList().also { list ->
                list[echoIdx] = enrich(list[echoIdx], msg)
            }
        // Pruning runs against the updated list so the enriched echo counts as rendered.
        return copy(messages = updated, uploads = prunedAgainst(uploads, updated))
    }
    // An attachment message that is already on screen is not appended again.
    if (msg.attachment != null && messages.any { isSameMessage(it.identity(), msg.identity()) }) {
        return copy(messages = messages, uploads = prunedAgainst(uploads, messages))
    }
    val updated = messages + msg
    return copy(messages = updated, uploads = prunedAgainst(uploads, updated))
}

// Merges fetched history with the live window, then folds the current messages
// back in: a message matching a merged one is not duplicated (a local echo
// enriches its match), and unmatched ones are appended.
fun ConversationState.withHistory(
    history: List<ChatMessage>,
    live: List<ChatMessage>,
): ConversationState {
    val merged = mergeHistoryWithLive(history, live) { it.identity() }.toMutableList()
    // Current messages are folded in after the merge; a non-echo match keeps the merged copy
    // unchanged.
    for (optimistic in messages) {
        val matched =
            merged.indexOfFirst {
                isSameMessage(optimistic.identity(), it.identity()) || matchesEcho(optimistic, it)
            }
        if (matched >= 0) {
            if (optimistic.localEcho) {
                merged[matched] = enrich(optimistic, merged[matched])
            }
        } else {
            merged.add(optimistic)
        }
    }
    return copy(messages = merged, uploads = prunedAgainst(uploads, merged))
}

// Applies a freshly fetched page: echoes of local sends enrich their bubbles in
// place, and an attachment that delivers an upload still awaiting delivery is
// appended as an outgoing message unless it is already shown.
fun ConversationState.withUploadRefresh(fetched: List<ChatMessage>): ConversationState {
    // Taken once from the uploads before this page, so pruning inside the loop cannot shrink it.
    val awaiting = uploads.filter { it.awaitingDelivery }
    val next = messages.toMutableList()
    for (msg in fetched) {
        val flip = next.indexOfFirst { matchesEcho(it, msg) }
        when {
            flip >= 0 -> {
                next[flip] = enrich(next[flip], msg)
            }
            msg.attachment?.id != null && awaiting.isNotEmpty() ->
                if (awaiting.any { isDeliveredBy(it, msg.attachment.id, msg.messageId) }) {
                    if (next.none { isSameMessage(it.identity(), msg.identity()) }) {
                        // A delivered upload is this client's own send, so it is shown as outgoing
                        // whatever the page says.
                        next.add(msg.copy(isMine = true))
                    }
                }
        }
    }
    return copy(messages = next, uploads = prunedAgainst(uploads, next))
}

// True once neither an upload nor a pending local echo remains for `id`.
fun ConversationState.isSettled(id: String) =
    uploads.none { it.id == id } &&
        messages.none { it.localEcho && it.messageId == id }
