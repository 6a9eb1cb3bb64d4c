/*
 * Maps each connection role to a fixed set of behaviour flags. The when in forRole has no else
 * branch, so it must cover every ConnectionRole value.
 */
package com.galrinia.chat.xmpp

import com.galrinia.chat.telemetry.ConnectionRole

data class XmppRolePolicy(
    val sendPresence: Boolean,
    val automaticReconnect: Boolean,
    val csiInactiveOnAuth: Boolean,
    val randomResource: Boolean,
    val trackPresence: Boolean,
) {
    companion object {
        fun forRole(role: ConnectionRole): XmppRolePolicy = when (role) {
            ConnectionRole.FOREGROUND -> XmppRolePolicy(
                sendPresence = true,
                automaticReconnect = true,
                csiInactiveOnAuth = false,
                randomResource = false,
                trackPresence = true,
            )
            // Background sync reverses every foreground flag: presence is neither sent nor
            // tracked, reconnect is manual, csiInactiveOnAuth is on, and the resource is random.
            ConnectionRole.BACKGROUND_SYNC -> XmppRolePolicy(
                sendPresence = false,
                automaticReconnect = false,
                csiInactiveOnAuth = true,
                randomResource = true,
                trackPresence = false,
            )
        }
    }
}
