package com.galrinia.chat.xmpp

/** An inbound message fastening, parsed for the message store. */
sealed class MessageFastening {
    /** The message id this fastening applies to. */
    abstract val targetId: String
    /** The enclosing fastening stanza's id, if any. */
    abstract val parentId: String?

    data class Edit(override val targetId: String, override val parentId: String?, val newBody: String) : MessageFastening()
    /**
     * Unlike an edit, a retract may omit the enclosing fastening id.
     */
    data class Retract(override val targetId: String, override val parentId: String? = null) : MessageFastening()
    data class Reaction(override val targetId: String, val emoji: String) : MessageFastening() {
        // A reaction never takes an enclosing fastening id, so it is fixed to null.
        override val parentId: String? = null
    }
}
