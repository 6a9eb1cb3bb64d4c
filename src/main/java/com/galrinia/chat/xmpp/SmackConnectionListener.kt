/*
 * Turns Smack connection callbacks for one transport into diagnostic reports and controller
 * notifications, guarded by the role policy. Authentication may first send a client-state inactive
 * hint, then counts only when the transport's session is authenticated and the controller accepts
 * it. Closures reset presence tracking only for the live session. A foreground conflict on the
 * live session gets one delayed reconnect with a fresh resource, tracked by a flag on the shared
 * client that the next accepted authentication clears.
 */
package com.galrinia.chat.xmpp

import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.telemetry.ConnectionReason
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.StreamError
import org.jivesoftware.smackx.csi.ClientStateIndicationManager

/**
 * Connection events scoped to a single [XmppRealtimeClient.SmackTransport].
 */
internal class SmackConnectionListener(
    private val transport: XmppRealtimeClient.SmackTransport,
    private val policy: XmppRolePolicy,
    private val client: XmppRealtimeClient,
    private val background: Boolean
) : ConnectionListener {
    override fun connected(connection: XMPPConnection) {
        transport.report(DiagStatus(DiagEvent.XMPP_CONNECTED))
    }

    override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
        // Runs before the session checks, so the inactive hint is sent even when the rest of this
        // method is skipped; any failure is swallowed so authentication handling continues.
        if (policy.csiInactiveOnAuth) try {
            if (ClientStateIndicationManager.isSupported(connection)) {
                ClientStateIndicationManager.inactive(connection)
            }
        } catch (e: Exception) {
        }
        if (!transport.session.authenticated) return
        // Returns without reporting or invoking the authenticated callback when the controller
        // rejects this session.
        if (!client.controller.onTransportReauthenticated(transport.session)) return
        client.conflictRetryUsed = false
        transport.report(DiagStatus(DiagEvent.XMPP_AUTHENTICATED))
        transport.onAuthenticated()
    }

    override fun connectionClosed() {
        if (policy.trackPresence && client.controller.isLive(transport.session)) {
            client.presenceTracker.reset()
        }
        transport.report(DiagStatus(DiagEvent.XMPP_CLOSED))
    }

    override fun connectionClosedOnError(e: Exception) {
        // Checking liveness keeps a stale transport's closure from clearing presence that belongs
        // to the current session.
        if (policy.trackPresence && client.controller.isLive(transport.session)) {
            client.presenceTracker.reset()
        }
        val streamError = (e as? XMPPException.StreamErrorException)?.streamError
        // Only retry a conflict while this transport is still the live session.
        if (streamError?.condition == StreamError.Condition.conflict &&
            !background && client.controller.isLive(transport.session)
        ) {
            client.controller.onTransportError(transport.session, ConnectionReason.NETWORK_ERROR)
            // Allows one retry per accepted authentication; a second conflict before then gives up
            // instead.
            if (!client.conflictRetryUsed) {
                client.conflictRetryUsed = true
                transport.report(DiagStatus(DiagEvent.XMPP_CONFLICT_RETRYING))
                client.conflictRetryJob = client.internalScope.launch {
                    delay(2_000)
                    // Regenerated before reconnecting so the retry does not reuse the resource the
                    // server reported in conflict.
                    transport.store.regenerateXmppResource()
                    client.ensureConnected(
                        transport.serverDomain,
                        transport.userId,
                        transport.authToken,
                        transport.store,
                        transport.onStateChange,
                        transport.onAuthFailure,
                        transport.onAuthenticated,
                        ConnectionReason.RETRY
                    )
                }
            } else {
                transport.report(DiagStatus(DiagEvent.XMPP_CONFLICT_GAVE_UP))
            }
            return
        }
        // Reached for non-conflict errors, background transports, or a session that is no longer
        // live.
        transport.report(DiagStatus(DiagEvent.XMPP_CLOSED_ON_ERROR, client.technicalDetail(e)))
        client.controller.onTransportError(transport.session, ConnectionReason.NETWORK_ERROR)
    }
}
