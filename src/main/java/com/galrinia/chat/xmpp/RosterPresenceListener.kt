/*
 * Refreshes roster presence through the client whenever roster entries are added or updated, using
 * the transport and roster this listener was built with; deletions and presence changes do nothing
 * here.
 */
package com.galrinia.chat.xmpp

import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterListener
import org.jxmpp.jid.Jid

internal class RosterPresenceListener(
    private val roster: Roster,
    private val client: XmppRealtimeClient,
    private val transport: XmppRealtimeClient.SmackTransport
) : RosterListener {
    override fun entriesAdded(addresses: Collection<Jid>) = client.loadRosterPresence(transport, roster, addresses)

    override fun entriesDeleted(addresses: Collection<Jid>) = Unit

    override fun entriesUpdated(addresses: Collection<Jid>) = client.loadRosterPresence(transport, roster, addresses)

    override fun presenceChanged(presence: Presence) = Unit
}
