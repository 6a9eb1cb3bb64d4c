/*
 * Turns a presence stanza's sender and type into a PresenceUpdate, keeping only senders on the
 * configured user domain and only available or unavailable types; the JID localpart becomes the
 * userId and any text after '/' becomes the resource.
 */
package com.galrinia.chat.xmpp

import com.galrinia.chat.push.PushConfig

/** Parses a presence stanza into a contact online/offline update. */
object PresenceStanza {

    fun parse(from: String?, type: String?): PresenceUpdate? {
        val jid = from?.trim().orEmpty()
        val bare = jid.substringBefore('/')
        val resource = if (jid.contains('/')) jid.substringAfter('/').takeIf { it.isNotEmpty() } else null
        val at = bare.indexOf('@')
        // Rejects a sender with no '@' or an empty localpart, including a null or blank sender.
        if (at <= 0) return null
        val userId = bare.substring(0, at)
        val domain = bare.substring(at + 1)
        if (domain != USER_DOMAIN) return null
        val available = when (type) {
            null, "available" -> true
            "unavailable" -> false
            else -> return null // subscribe / subscribed / unsubscribe / etc. — not online-state
        }
        return PresenceUpdate(userId, resource, available)
    }

    val USER_DOMAIN: String get() = PushConfig.xmppDomain
}
