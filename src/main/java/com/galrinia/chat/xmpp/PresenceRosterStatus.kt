package com.galrinia.chat.xmpp

import com.galrinia.chat.push.PushConfig
import org.jivesoftware.smack.roster.Roster

/**
 * Interroga il roster locale Smack per un JID bare
 * `<uuid>@<dominio XMPP>`. Risponde con una delle stringhe:
 * - "invalid-id": userId non ha il formato di un UUID
 * - "not-connected": client non autenticato o senza connection
 * - "roster-loading": roster non ancora caricato
 * - "absent": nessuna entry nel roster locale
 * - "subscribed": entry presente e la sua presence è visibile (subscription to/both)
 * - "not-subscribed": entry presente ma la sua presence non è visibile
 * - "error:<eccezione>": errore durante la lettura del roster
 */
suspend fun XmppRealtimeClient.presenceRosterStatus(userId: String): String {
    val uuid = userId.takeIf {
        // Only the length of 36 and the hex-or-hyphen alphabet are checked, not the hyphen
        // positions.
        Regex("[0-9a-fA-F-]{36}").matches(it)
    } ?: return "invalid-id"
    val conn = connection ?: return "not-connected"
    if (!isAuthenticated) return "not-connected"
    return try {
        val roster = Roster.getInstanceFor(conn)
        // Checked before the lookup so that a roster still loading is not reported as absent.
        if (!roster.isLoaded) return "roster-loading"
        // A JID that cannot be built throws, and the catch returns it as error:<class name>.
        val jid = org.jxmpp.jid.impl.JidCreate.entityBareFrom("$uuid@${PushConfig.xmppDomain}")
        val entry = roster.getEntry(jid)
        if (entry == null) {
            "absent"
        } else {
            if (entry.canSeeHisPresence()) "subscribed" else "not-subscribed"
        }
    } catch (e: Exception) {
        "error:${e.javaClass.simpleName}"
    }
}
