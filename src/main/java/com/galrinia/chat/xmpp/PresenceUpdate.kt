package com.galrinia.chat.xmpp

/** A parsed presence update for a user. */
data class PresenceUpdate(val userId: String, val resource: String?, val available: Boolean)
