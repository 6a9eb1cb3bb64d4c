package com.galrinia.chat.push

import com.galrinia.chat.net.Room

/**
 * Messages observed during a sync: the room, the message preview, its stanza id, why it may be
 * skipped, and the room it was targeted at.
 */
data class SyncPayload(
    val room: Room?,
    val preview: MessagePreview? = null,
    val stanzaId: String? = null,
    val skip: Skip? = null,
    val roomId: String? = null,
) {
    /** Why an observed message carries no notification. */
    enum class Skip {
        /** Authored by this account; never notify. */
        OWN_MESSAGE,
        /** Redelivery of a stanza already notified once. */
        ALREADY_NOTIFIED,
    }

    /**
     * Null when there is no message preview.
     */
    val contentText: String? get() = preview?.text
}
