/*
 * Opens the Smack WebSocket connection for one transport, wires its listeners, logs in and reports
 * whether the session ended up authenticated, while loadRosterPresence feeds roster presence into
 * the client's presence tracker. The XmppRolePolicy for the client's role decides the resource,
 * whether presence is sent, reconnection and whether presence is tracked. Before publishing the
 * connection, before login and inside every listener, the code checks
 * client.controller.isLive(transport.session), so a session that is no longer live stops without
 * taking effect. SASL failures are reported and handed to transport.onAuthFailure, and other
 * exceptions are reported and rethrown.
 */
package com.galrinia.chat.xmpp

import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.telemetry.ConnectionRole
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.flow.update
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.c2s.ModularXmppClientToServerConnection
import org.jivesoftware.smack.c2s.ModularXmppClientToServerConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smack.websocket.XmppWebSocketTransportModuleDescriptor
import org.jivesoftware.smack.websocket.okhttp.OkHttpWebSocketFactory
import org.jivesoftware.smackx.sid.element.StanzaIdElement
import org.jxmpp.jid.Jid

/**
 * Baut die Smack-WebSocket-Verbindung auf, meldet sich an und liefert,
 * ob die Sitzung danach authentifiziert ist.
 */
internal suspend fun openSmackConnection(
    client: XmppRealtimeClient,
    transport: XmppRealtimeClient.SmackTransport,
): Boolean {
    // The token is stored on the client before any connection exists, so it is set even when
    // connecting later fails.
    client.currentAuthToken = transport.authToken
    val background = client.role == ConnectionRole.BACKGROUND_SYNC
    val policy = XmppRolePolicy.forRole(client.role)
    // With randomResource each connection gets a fresh resource from randomPushResource; otherwise
    // the stored resource is reused.
    val resource = if (policy.randomResource) {
        client.randomPushResource()
    } else {
        transport.store.xmppResource
    }
    // Declared outside the try so it can be used after login; it stays null unless the policy
    // tracks presence.
    var trackedRoster: Roster? = null
    try {
        val builder = ModularXmppClientToServerConnectionConfiguration.builder()
        // WebSocket-only: drop the default modules so only the WebSocket
        // transport configured below is used.
        builder.removeAllModules()
        // SecurityMode.required makes Smack fail the connection when TLS cannot be used.
        builder
            .setUsernameAndPassword(transport.userId, transport.authToken)
            .setXmppDomain(PushConfig.xmppDomain)
            .setResource(resource)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)

        if (!policy.sendPresence) builder.setSendPresence(false)
        XmppWebSocketTransportModuleDescriptor
            .getBuilder(builder)
            .explicitlySetWebSocketEndpointAndDiscovery(
                URI("wss://${transport.serverDomain}/services/messaging/ws-xmpp"),
                // ohne Service-Discovery
                false,
            )
            .setWebSocketFactory(OkHttpWebSocketFactory.INSTANCE)
            .buildModule()
        // Incoming subscription requests are not accepted automatically.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual)
        val conn = ModularXmppClientToServerConnection(builder.build())
        Roster.getInstanceFor(conn).subscriptionMode = Roster.SubscriptionMode.manual

        if (policy.trackPresence) {
            // Loading the roster at login lets loadRosterPresence read it right after login(), and
            // the listener is attached before connecting.
            trackedRoster = Roster.getInstanceFor(conn).apply {
                isRosterLoadedAtLogin = true
                addRosterListener(RosterPresenceListener(this, client, transport))
            }
        }
        XmppMessageActions.registerProviders()

        // transport.conn is set before the liveness check, so the transport holds the connection
        // even when the client does not adopt it.
        transport.conn = conn
        // Das Smack-Objekt darf nach Auflösung/Rückabwicklung nicht zuweisbar sein.
        if (!client.controller.isLive(transport.session)) return false
        client.connection = conn

        // Reconnection is set explicitly in both branches instead of relying on the manager's
        // default.
        val sm = ReconnectionManager.getInstanceFor(conn)
        if (!policy.automaticReconnect) {
            sm.disableAutomaticReconnection()
        } else {
            sm.enableAutomaticReconnection()
        }

        conn.addConnectionListener(
            SmackConnectionListener(transport, policy, client, background),
        )

        // Every stanza rechecks liveness because async listeners can still fire after the session
        // stopped being live.
        conn.addAsyncStanzaListener({ stanza ->
            if (!client.controller.isLive(transport.session)) return@addAsyncStanzaListener
            val m = stanza as? Message ?: return@addAsyncStanzaListener

            // Error messages go only to stanzaErrorListener, keyed by their stanza id, and never
            // reach messageListener.
            if (m.type == Message.Type.error) {
                val stanzaId = m.stanzaId
                if (stanzaId != null) client.stanzaErrorListener?.invoke(stanzaId)
                return@addAsyncStanzaListener
            }

            val body = m.body
            val attachment = XmppAttachments.fromExtensions(m.extensions)
            val action = XmppMessageActions.parse(m.extensions, body)
            // A message passes if any one of body text, attachment, fastening or retraction is
            // present.
            if (body.isNullOrBlank() && attachment == null && action.fastening == null && !action.retracted) {
                return@addAsyncStanzaListener
            }

            val from = m.from ?: return@addAsyncStanzaListener
            val senderBare = from.asBareJid().toString()
            // The timestamp is the local receive time, and a missing resource or body becomes an
            // empty string. The archive stanza-id is kept only when its by attribute is absent or
            // equals the sender's bare JID, so an id stamped by another entity is dropped.
            client.messageListener?.invoke(
                XmppRealtimeClient.IncomingMessage(
                    senderBare,
                    from.resourceOrNull?.toString() ?: "",
                    body ?: "",
                    Instant.now(),
                    StanzaIdElement.getStanzaId(m)
                        ?.takeIf { it.by == null || it.by == senderBare }?.id,
                    m.stanzaId,
                    attachment,
                    action,
                ),
            )
        }, StanzaTypeFilter(Message::class.java))

        if (policy.trackPresence) {
            // Tracker and counters start fresh for each connection, so the diagnostics describe
            // this connection only.
            client.presenceTracker.reset()
            client._presenceDiagnostics.value = XmppRealtimeClient.PresenceDiagnostics()
            conn.addAsyncStanzaListener({ stanza ->
                if (!client.controller.isLive(transport.session)) return@addAsyncStanzaListener
                val pres = stanza as? Presence ?: return@addAsyncStanzaListener
                val update = PresenceStanza.parse(pres.from?.toString(), pres.type?.name)
                // Presence that does not parse as a user counts in otherStanzas. A user's second
                // presence raises receivedByUser[userId] from 1 to 2.
                // update() retries on a concurrent write, so async listeners lose no increment.
                client._presenceDiagnostics.update {
                    if (update == null) {
                        it.copy(otherStanzas = it.otherStanzas + 1)
                    } else {
                        it.copy(
                            userStanzas = it.userStanzas + 1,
                            receivedByUser = it.receivedByUser +
                                (update.userId to ((it.receivedByUser[update.userId] ?: 0) + 1)),
                        )
                    }
                }
                // Only presence that parsed as a user's presence reaches the tracker; the rest
                // only raises otherStanzas.
                if (update != null) {
                    client.presenceTracker.onPresence(
                        update.userId, update.resource, update.available,
                    )
                }
            }, StanzaTypeFilter(Presence::class.java))
        }

        // The liveness check between connect and login keeps a session that stopped being live
        // while connecting from authenticating.
        conn.connect()
        if (!client.controller.isLive(transport.session)) return false
        conn.login()
        if (trackedRoster != null && client.controller.isLive(transport.session)) {
            try {
                // reloadAndWait is only needed when login did not leave the roster loaded. A
                // roster failure is recorded in diagnostics by exception class name and does not
                // change the login result.
                if (!trackedRoster.isLoaded) trackedRoster.reloadAndWait()
                client.loadRosterPresence(transport, trackedRoster)
            } catch (e: Exception) {
                client._presenceDiagnostics.value = client._presenceDiagnostics.value.copy(
                    rosterError = e.javaClass.simpleName,
                )
            }
        }
        // The result is the connection's own authentication state after login.
        return conn.isAuthenticated
    } catch (e: SASLErrorException) {
        transport.report(
            DiagStatus(
                DiagEvent.XMPP_AUTH_FAILED,
                client.errorDetail(e).takeIf { it.isNotBlank() },
            ),
        )
        // The failure is always reported, but onAuthFailure runs only while the session is still
        // live.
        if (client.controller.isLive(transport.session)) transport.onAuthFailure()
        return false
    } catch (e: Exception) {
        // Connect failures are reported only for a live session and always rethrown to the caller.
        if (client.controller.isLive(transport.session)) transport.report(
            DiagStatus(DiagEvent.XMPP_CONNECT_FAILED, client.technicalDetail(e)),
        )
        throw e
    }
}
/**
 * Pushes roster presence into presenceTracker for all roster entries when jids is null, or only
 * for the given JIDs. Each given JID is looked up by its bare form, and one whose lookup throws or
 * finds no entry is skipped, so three JIDs with one unknown yield two entries.
 */
internal fun XmppRealtimeClient.loadRosterPresence(
    transport: XmppRealtimeClient.SmackTransport,
    roster: Roster,
    jids: Collection<Jid>? = null,
) {
    if (!controller.isLive(transport.session)) return
    val entries = if (jids == null) {
        roster.entries.toList()
    } else {
        jids.mapNotNull { jid ->
            try {
                roster.getEntry(jid.asBareJid())
            } catch (e: Exception) {
                null
            }
        }
    }
    entries.forEach { entry ->
        val entryUser = PresenceStanza.parse(entry.jid.toString(), Presence.Type.available.name)
            ?: return@forEach
        // Only available presences of the same user count. With none the user is marked offline;
        // otherwise each resource is reported online.
        val presences = roster.getAvailablePresences(entry.jid)
            .mapNotNull { PresenceStanza.parse(it.from?.toString(), it.type?.name) }
            .filter { it.userId == entryUser.userId && it.available }
        if (presences.isEmpty()) {
            presenceTracker.onRosterOffline(entryUser.userId)
        } else {
            presences.forEach { presenceTracker.onPresence(it.userId, it.resource, true) }
        }
    }
    // The totals always cover the whole roster, even when only some jids were processed;
    // subscribed counts entries for which canSeeHisPresence() holds.
    _presenceDiagnostics.value = _presenceDiagnostics.value.copy(
        rosterTotal = roster.entries.size,
        subscribed = roster.entries.count { it.canSeeHisPresence() },
    )
}
