package com.galrinia.chat.xmpp

/** The known online state of a user as derived from XMPP presence — not a manual toggle. */
enum class PresenceState { ONLINE, OFFLINE, UNKNOWN }
