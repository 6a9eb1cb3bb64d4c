package com.galrinia.chat.ui

import com.galrinia.chat.net.MessageActionLimits
import java.time.Instant

// Which message actions are offered, given the time windows in MessageActionLimits.
object MessageActionPolicy {
    // A window of 0 (or less) means no limit; otherwise false when the timestamp is unknown.
    fun withinLimit(timestamp: Instant?, minutes: Long, now: Instant): Boolean {
        if (minutes <= 0) return true
        if (timestamp == null) return false
        // Inclusive end: sent at 10:00 with 15 minutes, still allowed at exactly 10:15:00, not a
        // millisecond later.
        return !now.isAfter(timestamp.plusMillis(minutes * 60_000L))
    }

    /**
     * A local echo or a message without a stanzaId has no stanzaId for the reply to reference.
     */
    fun canReply(msg: ChatMessage): Boolean = !msg.deleted && !msg.localEcho && msg.stanzaId != null

    fun canEdit(msg: ChatMessage, limits: MessageActionLimits, now: Instant): Boolean =
        msg.isMine && !msg.deleted && !msg.localEcho && msg.stanzaId != null &&
            // Attachments and forwarded messages are not editable.
            msg.attachment == null && !msg.forwarded && msg.body.isNotBlank() &&
            withinLimit(msg.timestamp, limits.editMinutes, now)

    /**
     * Unlike editing, attachments, forwarded and blank messages may be deleted.
     */
    fun canDelete(msg: ChatMessage, limits: MessageActionLimits, now: Instant): Boolean =
        msg.isMine && !msg.deleted && !msg.localEcho && msg.stanzaId != null &&
            withinLimit(msg.timestamp, limits.deleteMinutes, now)

    // The id a new edit refers to: the latest edit if there is one, else the original.
    fun editTarget(msg: ChatMessage): String? = msg.lastEditId ?: msg.stanzaId
}
