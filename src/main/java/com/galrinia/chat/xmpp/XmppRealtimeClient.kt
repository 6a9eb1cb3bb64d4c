/*
 * Holds one Smack client-to-server XMPP connection and exposes it as suspend functions for group
 * chat, archive lookups, roster queries and push registration. Connecting and closing go through
 * an XmppSessionController, which gets a fresh SmackTransport for each attempt. The transport
 * builds the Smack connection, passes live group-chat stanzas to messageListener, and reports
 * status only while its session is still live. Every network call switches to Dispatchers.IO and
 * first checks the shared connection field and isAuthenticated. Each close path cancels the
 * conflict retry job, sets closeJoinMs for the transport's teardown and marks the status closed,
 * while the companion keeps process-wide registries so other code can tear clients down.
 */
package com.galrinia.chat.xmpp

import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.telemetry.ConnectionReason
import com.galrinia.chat.telemetry.ConnectionRecord
import com.galrinia.chat.telemetry.ConnectionRole
import java.time.Instant
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.c2s.ModularXmppClientToServerConnection
import org.jivesoftware.smack.c2s.ModularXmppClientToServerConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.MessageBuilder
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smackx.csi.ClientStateIndicationManager
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.push_notifications.PushNotificationsManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.stringprep.XmppStringprepException

/**
 * Long-lived XMPP connection. [SmackTransport.open] runs off the caller's
 * thread (withContext(IO)) so Smack's blocking connect+auth never runs on the
 * main dispatcher.
 * The lifecycle rules live in [XmppSessionController]; this class is the
 * transport (open / close).
 */
class XmppRealtimeClient(
    val role: ConnectionRole = ConnectionRole.FOREGROUND,
    telemetrySink: (ConnectionRecord) -> Unit = {},
) {
    // Last reported status. It stays null until a transport reports, a connect succeeds or a close
    // path marks it closed.
    private val _status = MutableStateFlow<DiagStatus?>(null)
    val status: StateFlow<DiagStatus?> = _status.asStateFlow()

    // All opens and closes go through the controller, and both isAuthenticated and
    // SmackTransport.report read their liveness from it.
    internal val controller = XmppSessionController(role, telemetrySink)
    // The connection used by the send and query methods. A transport clears it on close only if it
    // still holds that transport's own connection, so an older transport cannot clear a newer one.
    @Volatile internal var connection: ModularXmppClientToServerConnection? = null
    // Kept only so errorDetail can mask the token in exception text. A transport sets it before
    // connecting, so errors during connect and login are masked too.
    @Volatile internal var currentAuthToken: String? = null
    // One-shot flag. ensureConnected resets it to false after every authenticated open.
    @Volatile internal var conflictRetryUsed = false
    @Volatile internal var conflictRetryJob: Job? = null
    // How long SmackTransport.close waits for teardown, in milliseconds; 0 means it does not wait.
    // Each close path writes it before telling the controller to close or go to background.
    @Volatile private var closeJoinMs = 0L

    // Listeners are cleared by disconnect and disconnectBounded, but pause leaves them set.
    @Volatile var messageListener: ((IncomingMessage) -> Unit)? = null
    @Volatile var errorListener: ((String) -> Unit)? = null
    @Volatile var stanzaErrorListener: ((String) -> Unit)? = null

    // Reset by pause, disconnect and disconnectBounded.
    internal val presenceTracker = PresenceTracker()
    /** Bare JID → Presence-Zustand aus dem [PresenceTracker]. */
    val presence: StateFlow<Map<String, PresenceState>> = presenceTracker.states

    /** Presence-Diagnose. */
    data class PresenceDiagnostics(
        val rosterTotal: Int = -1,
        val subscribed: Int = -1,
        val userStanzas: Int = 0,
        val otherStanzas: Int = 0,
        val rosterError: String? = null,
        // bare JID → Anzahl empfangener Presence-Stanzas
        val receivedByUser: Map<String, Int> = emptyMap(),
    )
    internal val _presenceDiagnostics = MutableStateFlow(PresenceDiagnostics())
    val presenceDiagnostics: StateFlow<PresenceDiagnostics> = _presenceDiagnostics.asStateFlow()

    // Supervisor scope on IO for background work of this client.
    internal val internalScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Reads the controller's session state rather than the connection field, so a connection
    // object left over from an old session does not count as authenticated.
    val isAuthenticated: Boolean
        get() = controller.hasLiveAuthenticatedSession

    /** Roster-Status eines Nutzers, [NOT_CONNECTED] ohne Verbindung. */
    suspend fun rosterEntryType(userId: String): String = withContext(Dispatchers.IO) {
        // Read once into a local so a concurrent close cannot null the field between the check and
        // its use.
        val conn = connection
        if (conn == null || !isAuthenticated) return@withContext NOT_CONNECTED
        try {
            // The bare JID is built on PushConfig.xmppDomain, not on the serverDomain given to
            // ensureConnected. The result is the entry type, "none" when there is no entry, or the
            // error text from the catch below, so callers receive one string for all three cases.
            val entry = Roster.getInstanceFor(conn).getEntry(JidCreate.bareFrom("$userId@${PushConfig.xmppDomain}"))
            entry?.type?.toString() ?: "none"
        } catch (e: Exception) {
            technicalDetail(e)
        }
    }

    // Example: an exception of class IOException with message "timeout" yields "IOException:
    // timeout", and one with a blank detail yields just "IOException".
    internal fun technicalDetail(e: Throwable): String {
        val detail = errorDetail(e)
        val name = e.javaClass.simpleName
        return if (detail.isBlank()) name else "$name: $detail"
    }

    /** Fehlermeldung ohne Auth-Token, höchstens 140 Zeichen. */
    internal fun errorDetail(e: Throwable): String {
        // Falls back to the cause's message. If neither has one it returns "", which is why
        // callers add ifBlank with the class name.
        val message = e.message ?: e.cause?.message ?: return ""
        val token = currentAuthToken
        // Masking happens before truncation, so a cut can never leave a partial token that no
        // longer matches the replace.
        val redacted = if (!token.isNullOrBlank()) message.replace(token, "***") else message
        // For example, a 300-character message keeps only its first 140 characters.
        return redacted.take(140)
    }

    fun enterForeground() {
        controller.enterForeground()
    }

    suspend fun ensureConnected(
        serverDomain: String,
        userId: String,
        authToken: String,
        store: TokenStore,
        onStateChange: (DiagStatus) -> Unit,
        onAuthFailure: () -> Unit,
        onAuthenticated: () -> Unit = {},
        reason: ConnectionReason = if (role == ConnectionRole.BACKGROUND_SYNC) ConnectionReason.PUSH_SYNC else ConnectionReason.USER_OPEN,
    ): Boolean {
        // The controller is given a factory, so each attempt builds a SmackTransport bound to the
        // session the controller passes in.
        val outcome = controller.connect(reason) { session ->
            SmackTransport(session, serverDomain, userId, authToken, store, onStateChange, onAuthFailure, onAuthenticated)
        }
        // The callbacks run only for the Authenticated outcome itself, and only if the session
        // still counts as authenticated at this point.
        if (outcome == XmppSessionController.Outcome.Authenticated && isAuthenticated) {
            conflictRetryUsed = false // a successful open re-arms the one-shot conflict retry
            val authenticated = DiagStatus(DiagEvent.XMPP_AUTHENTICATED)
            // Set directly here rather than through SmackTransport.report.
            _status.value = authenticated
            onStateChange(authenticated)
            onAuthenticated()
        }
        // Both the outcome and the live session state must agree for a true result.
        return outcome.isAuthenticated() && isAuthenticated
    }

    /** Schickt die Sitzung in den Hintergrund; der Teardown wird nicht abgewartet. */
    fun pause() {
        // Cancelled so the pending conflict retry cannot reopen a session after the app has gone
        // to background.
        conflictRetryJob?.cancel()
        closeJoinMs = 0L // normal close: CSI best-effort + disconnect async
        // Uses enterBackground rather than close, and unlike disconnect it keeps the listeners.
        controller.enterBackground(ConnectionReason.APP_BACKGROUND)
        markClosed()
        presenceTracker.reset()
    }

    private fun markClosed() {
        val current = _status.value
        // The status is replaced only when the event differs, so repeated close calls leave an
        // existing XMPP_CLOSED value as it is.
        if (current?.event != DiagEvent.XMPP_CLOSED) {
            _status.value = DiagStatus(DiagEvent.XMPP_CLOSED)
        }
    }

    /**
     * Swiped-from-recents: teardown is mandatory but bounded — close still sends
     * CSI-inactive best-effort and disconnects in a daemon thread, waiting at
     * most 2 s so a dying process is never pinned by a blocking network close.
     */
    fun disconnectForTaskRemoved() {
        conflictRetryJob?.cancel()
        // SmackTransport.close joins its teardown thread for at most this long.
        closeJoinMs = 2_000 // the task is dying: bounded teardown only
        controller.enterBackground(ConnectionReason.APP_BACKGROUND)
        markClosed()
    }

    /** Schließt die Verbindung und wartet höchstens [timeoutMs] auf den Teardown. */
    fun disconnectBounded(timeoutMs: Long, reason: ConnectionReason = ConnectionReason.PUSH_SYNC) {
        conflictRetryJob?.cancel()
        // Listeners are cleared before closing, so teardown triggers no more callbacks.
        messageListener = null
        errorListener = null
        stanzaErrorListener = null
        // For example, closeAllBackground passes 1000, so each call blocks its caller for up to 1
        // s.
        closeJoinMs = timeoutMs
        controller.close(reason)
        markClosed()
        presenceTracker.reset()
    }

    /** Antwortziel für eine Reply-Referenz. */
    data class ReplyTarget(val stanzaId: String, val senderJid: String)

    /**
     * Schickt eine Gruppennachricht über die bestehende Verbindung.
     *
     * @param reply optionales Antwortziel: fügt Markable- und Reply-Element an.
     * @return true = die Stanza wurde an Smack übergeben; kein Zustellnachweis.
     */
    suspend fun sendGroupMessage(roomJid: String, body: String, reply: ReplyTarget? = null): Boolean {
        /**
         * sendStanza returns null on failure and a non-null id once Smack accepted the stanza.
         */
        val id = sendStanza(roomJid, body) { b ->
            if (reply != null) {
                // The markable and reply elements are added only together, and only when a reply
                // target is given.
                b.addExtension(XmppMessageActions.markableElement())
                b.addExtension(XmppMessageActions.replyElement(reply.stanzaId, reply.senderJid, roomJid))
            }
        }
        return id != null
    }

    /**
     * Edit, Retract und Reaktion. Liefern bei Erfolg die gesendete Stanza-ID,
     * sonst null.
     */
    suspend fun sendEdit(roomJid: String, targetStanzaId: String, originalStanzaId: String, newBody: String): String? =
        sendStanza(roomJid, newBody) { b ->
            b.addExtension(XmppMessageActions.editElement(targetStanzaId, originalStanzaId))
        }

    // A retraction has no body; only the extension is sent.
    suspend fun sendRetract(roomJid: String, originalStanzaId: String): String? =
        sendStanza(roomJid, null) { b ->
            b.addExtension(XmppMessageActions.retractElement(originalStanzaId))
        }

    /** Reaktion: Emoji (höchstens 16 Zeichen, ohne Zeilenumbruch) auf eine Nachricht. */
    suspend fun sendReaction(roomJid: String, originalStanzaId: String, emoji: String): String? {
        // length counts UTF-16 units, so a flag made of two regional indicators counts 4 toward
        // the limit of 16. An id that fails isSafeId is rejected before anything is built.
        if (emoji.length > 16 || emoji.contains('\n') || !XmppMessageActions.isSafeId(originalStanzaId)) return null
        return sendStanza(roomJid, emoji) { b ->
            b.addExtension(XmppMessageActions.reactionElement(originalStanzaId))
        }
    }

    private suspend fun sendStanza(
        roomJid: String,
        body: String?,
        extra: (MessageBuilder) -> Unit,
    ): String? = withContext(Dispatchers.IO) {
        // connection is read once. A missing connection or a lost session returns null without
        // calling errorListener.
        val conn = connection ?: return@withContext null
        if (!isAuthenticated) return@withContext null
        try {
            // An invalid room JID throws here and is reported through errorListener, like a send
            // failure.
            val jid = JidCreate.entityBareFrom(roomJid)
            val builder = conn.stanzaFactory.buildMessageStanza()
                .to(jid)
                .ofType(Message.Type.groupchat)
            body?.let { builder.setBody(it) }
            extra(builder)
            val message = builder.build()
            conn.sendStanza(message)
            // When the built stanza has no id, an empty string is returned so that the result
            // still reads as sent.
            message.stanzaId ?: ""
        } catch (e: Exception) {
            // Error text goes through errorDetail, so the token is masked, and falls back to the
            // class name when the text is blank.
            errorListener?.invoke(errorDetail(e).ifBlank { e.javaClass.simpleName })
            null
        }
    }

    /** Dreiwertiges Ergebnis der Push-Registrierung. */
    sealed class PushEnableResult {
        data class Ok(val pubsubJid: String) : PushEnableResult()
        data class Rejected(val condition: String, val pubsubJid: String) : PushEnableResult()
        data class Error(val detail: String) : PushEnableResult()
    }

    /** Registriert das Gerät beim Push-Service ([PushConfig.pushServiceJid]). */
    suspend fun enablePush(deviceId: String): PushEnableResult = withContext(Dispatchers.IO) {
        // Read once so the JID that is used is also the one reported in Ok and Rejected.
        val service = PushConfig.pushServiceJid
        val conn = connection ?: return@withContext PushEnableResult.Error(NOT_CONNECTED)
        if (!isAuthenticated) return@withContext PushEnableResult.Error(NOT_CONNECTED)
        try {
            val pubsub = JidCreate.domainBareFrom(service)
            // enable blocks for the server's reply, which is why the function runs on IO.
            val enabled = PushNotificationsManager.getInstanceFor(conn).enable(
                pubsub,
                deviceId,
                // "silent" wird als String übertragen.
                mapOf(
                    "device_id" to deviceId,
                    "service" to "fcm",
                    "silent" to "true",
                    "mode" to "prod",
                ),
            )
            // As in disablePush, false means the server does not support push: not registered.
            if (enabled) PushEnableResult.Ok(service) else PushEnableResult.Error("NOT_SUPPORTED")
        } catch (e: XmppStringprepException) {
            // Ungültiger Pubsub-JID: Konfigurationsfehler.
            PushEnableResult.Error("INVALID_PUBSUB_JID $service: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: XMPPException.XMPPErrorException) {
            // An error reply from the server becomes Rejected with its condition, or "unknown"
            // when there is none.
            PushEnableResult.Rejected(
                e.stanzaError?.condition?.toString() ?: "unknown",
                service,
            )
        } catch (e: Exception) {
            // Only these generic failures go to errorListener; invalid JIDs and server rejections
            // do not.
            errorListener?.invoke(errorDetail(e).ifBlank { e.javaClass.simpleName })
            PushEnableResult.Error(errorDetail(e).ifBlank { e.javaClass.simpleName })
        }
    }

    /** Ergebnis der Push-Abmeldung. */
    sealed class PushDisableResult {
        object Ok : PushDisableResult()
        /** Kein Server-Negativurteil: ohne Unterstützung oder ohne Verbindung
         * konnte die Abmeldung nicht bestätigt werden. */
        data class Error(val detail: String) : PushDisableResult()
        data class Rejected(val condition: String) : PushDisableResult()
    }

    // Follows the same pattern as enablePush: not connected or a false reply gives Error, and a
    // server error reply gives Rejected.
    suspend fun disablePush(deviceId: String): PushDisableResult = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext PushDisableResult.Error(NOT_CONNECTED)
        if (!isAuthenticated) return@withContext PushDisableResult.Error(NOT_CONNECTED)
        try {
            val pubsub = JidCreate.domainBareFrom(PushConfig.pushServiceJid)
            if (PushNotificationsManager.getInstanceFor(conn).disable(pubsub, deviceId)) {
                PushDisableResult.Ok
            } else {
                // A false result is reported as NOT_SUPPORTED, matching enablePush.
                PushDisableResult.Error("NOT_SUPPORTED")
            }
        } catch (e: XMPPException.XMPPErrorException) {
            PushDisableResult.Rejected(e.stanzaError?.condition?.toString() ?: "unknown")
        } catch (e: Exception) {
            PushDisableResult.Error(errorDetail(e).ifBlank { e.javaClass.simpleName })
        }
    }

    /** Quelle einer weitergeleiteten Nachricht: Stanza-XML und Sendezeit. */
    data class ForwardSource(val xml: String, val sentAt: Instant)

    /** Sucht die archivierte Nachricht [stanzaId] im Raum-Archiv. */
    suspend fun fetchForwardSource(roomJid: String, stanzaId: String): ForwardSource? =
        withContext(Dispatchers.IO) {
            val conn = connection ?: return@withContext null
            if (!isAuthenticated) return@withContext null
            try {
                val mam = MamManager.getInstanceFor(conn, JidCreate.entityBareFrom(roomJid))
                // Only the last archive page is searched, so an older message yields null as if it
                // were missing.
                val query = mam.queryArchive(MamManager.MamQueryArgs.builder().queryLastPage().build())
                val result = query.mamResultExtensions.firstOrNull { it.id == stanzaId }
                    ?: return@withContext null
                // A result without a delay stamp also yields null, because ForwardSource needs a
                // send time.
                val sentAt = result.forwarded.delayInformation?.stamp?.toInstant() ?: return@withContext null
                ForwardSource(result.forwarded.forwardedStanza.toXML().toString(), sentAt)
            } catch (e: Exception) {
                // Every failure collapses to null, so callers cannot tell an error from a message
                // that was not found.
                null
            }
        }

    data class IncomingMessage(
        val roomJid: String,
        val senderJid: String,
        val body: String,
        val timestamp: Instant?,
        val stanzaId: String? = null,
        val messageId: String? = null,
        val attachment: AttachmentMeta? = null,
        val actions: MessageActionInfo = MessageActionInfo(),
    ) {
        /**
         * True only when the message carries no fastening and is not a retraction.
         */
        val isNewContent: Boolean
            get() = actions.fastening == null && !actions.retracted

        /**
         * Example: a blank body with an attachment returns attachmentLabel(attachment), and a
         * blank body without one returns the blank body itself.
         */
        fun previewText(attachmentLabel: (AttachmentMeta) -> String): String {
            val attachment = this.attachment
            return when {
                body.isNotBlank() -> body
                attachment != null -> attachmentLabel(attachment)
                else -> body
            }
        }
    }

    // NotSupported is kept apart from Error so callers can tell a room without an archive from a
    // failed query.
    sealed class MamResult {
        data class Ok(val messages: List<IncomingMessage>) : MamResult()
        object NotSupported : MamResult()
        data class Error(val detail: String) : MamResult()
    }

    /** Holt die letzte Seite des Raum-Archivs (MAM), nach Zeitstempel sortiert. */
    suspend fun fetchHistory(roomJid: String, pageSize: Int = 50): MamResult =
        withContext(Dispatchers.IO) {
            val conn = connection ?: return@withContext MamResult.Error(NOT_CONNECTED)
            if (!isAuthenticated) return@withContext MamResult.Error(NOT_CONNECTED)
            try {
                val jid = JidCreate.entityBareFrom(roomJid)
                val mam = MamManager.getInstanceFor(conn, jid)
                // A failing support check is treated as unsupported, not as an error.
                val supported = try { mam.isSupported } catch (_: Exception) { false }
                if (!supported) return@withContext MamResult.NotSupported
                val query = mam.queryArchive(
                    MamManager.MamQueryArgs.builder().queryLastPage().setResultPageSize(pageSize).build()
                )
                // Result extensions and messages are paired by position, so the two lists are
                // expected to be in the same order.
                val results = query.mamResultExtensions
                // mapIndexedNotNull keeps the index of the unfiltered list, so skipping a message
                // does not shift the pairing for the ones after it.
                val messages = query.messages.mapIndexedNotNull { index, message ->
                    val body = message.body
                    val from = message.from
                    val attachment = XmppAttachments.fromExtensions(message.extensions)
                    val info = XmppMessageActions.parse(message.extensions, body)
                    // Same emptiness rule as handleStanza: no body, no attachment, no fastening
                    // and no retraction means the message is dropped.
                    val empty = body.isNullOrBlank() && attachment == null && info.fastening == null && !info.retracted
                    if (empty || from == null) return@mapIndexedNotNull null
                    // The archive's forwarded delay stamp is preferred, then the message's own
                    // delay element; if neither exists the timestamp is null.
                    val timestamp = results.getOrNull(index)?.forwarded?.delayInformation?.stamp?.toInstant()
                        ?: DelayInformation.from(message)?.stamp?.toInstant()
                    // Here stanzaId is the archive result id and messageId is the stanza's own id,
                    // whereas live messages from handleStanza carry a null stanzaId.
                    IncomingMessage(
                        from.asBareJid().toString(),
                        from.resourceOrNull?.toString() ?: "",
                        body ?: "",
                        timestamp,
                        results.getOrNull(index)?.id,
                        message.stanzaId,
                        attachment,
                        info,
                    )
                }.sortedBy { it.timestamp }
                // sortedBy puts messages with a null timestamp before all timestamped ones.
                MamResult.Ok(messages)
            } catch (e: Exception) {
                MamResult.Error(errorDetail(e).ifBlank { e.javaClass.simpleName })
            }
        }

    /** Sucht [text] in der zuletzt geladenen Archivseite des Raums. */
    suspend fun searchLastPage(roomJid: String, text: String): MamResult =
        withContext(Dispatchers.IO) {
            // Uses fetchHistory's default page size of 50, so only the last 50 archived messages
            // are searched. Matching is a case-insensitive substring test on the body, so an empty
            // text matches every message.
            when (val history = fetchHistory(roomJid)) {
                is MamResult.Ok -> MamResult.Ok(history.messages.filter { it.body.contains(text, ignoreCase = true) })
                else -> history
            }
        }

    /** Bewusstes Schließen: entfernt alle Listener und schließt die Sitzung. */
    fun disconnect(reason: ConnectionReason = ConnectionReason.UNKNOWN) {
        // Same steps as disconnectBounded, except that closeJoinMs is 0, so the caller does not
        // wait for the network close.
        conflictRetryJob?.cancel()
        messageListener = null
        errorListener = null
        stanzaErrorListener = null
        closeJoinMs = 0L // normal close: CSI best-effort + disconnect async
        controller.close(reason)
        markClosed()
        presenceTracker.reset()
    }

    // Example result: "galrinia-push-" followed by the first 8 hex characters of a random UUID,
    // with the dashes removed. This gives each background-sync connection its own resource.
    internal fun randomPushResource(): String =
        "galrinia-push-" + UUID.randomUUID().toString().replace("-", "").take(8)

    // One instance per connect attempt, tied to a single controller session.
    internal inner class SmackTransport(
        internal val session: XmppSessionController.Session,
        internal val serverDomain: String,
        internal val userId: String,
        internal val authToken: String,
        internal val store: TokenStore,
        internal val onStateChange: (DiagStatus) -> Unit,
        internal val onAuthFailure: () -> Unit,
        internal val onAuthenticated: () -> Unit,
    ) : XmppSessionController.Transport {
        // Separate from the outer connection field, so close and handleStanza can tell this
        // transport's connection from a newer one.
        @Volatile var conn: ModularXmppClientToServerConnection? = null
        override fun isAuthenticated(): Boolean = conn?.isAuthenticated == true

        internal fun report(state: DiagStatus) {
            if (!controller.isLive(session)) return  // stale report after close / newer connect
            // Status changes only through a live session, so a transport that was replaced cannot
            // overwrite a newer status.
            _status.value = state
            onStateChange(state)
        }

        override suspend fun open(): Boolean = withContext(Dispatchers.IO) {
            openSmackConnection(this@XmppRealtimeClient, this@SmackTransport)
        }

        /** The plain TCP connect without listeners or presence; [open] uses the WebSocket one. */
        private suspend fun openDirectTcp(): Boolean = withContext(Dispatchers.IO) { // OFF caller thread
            // Recorded before connecting, so errors thrown by connect or login are masked by
            // errorDetail.
            currentAuthToken = authToken
            try {
                val builder = ModularXmppClientToServerConnectionConfiguration.builder()
                    .setXmppDomain(serverDomain)
                    .setUsernameAndPassword(userId, authToken)
                // Only background-sync connections get a random resource; the foreground
                // connection sets none here.
                if (role == ConnectionRole.BACKGROUND_SYNC) builder.setResource(randomPushResource())
                val xmpp = ModularXmppClientToServerConnection(builder.build())
                // Both fields are set before connect, so a close during a slow connect can still
                // reach and disconnect it.
                conn = xmpp
                connection = xmpp
                // The listener is registered before connect, so no message stanza that arrives
                // after login is missed.
                xmpp.addAsyncStanzaListener({ stanza -> handleStanza(xmpp, stanza) }, StanzaTypeFilter.MESSAGE)
                xmpp.connect()
                xmpp.login()
                xmpp.isAuthenticated
            } catch (e: SASLErrorException) {
                onAuthFailure()
                false
            } catch (e: Exception) {
                errorListener?.invoke(technicalDetail(e))
                false
            }
        }

        private fun handleStanza(source: ModularXmppClientToServerConnection, stanza: Stanza) {
            // Drops stanzas from a replaced connection or from a session the controller no longer
            // treats as live.
            if (conn !== source || !controller.isLive(session)) return
            val message = stanza as? Message ?: return
            // Error-type messages go only to stanzaErrorListener, with their condition or
            // "unknown".
            if (message.type == Message.Type.error) {
                stanzaErrorListener?.invoke(message.error?.condition?.toString() ?: "unknown")
                return
            }
            // Anything other than group chat is ignored.
            if (message.type != Message.Type.groupchat) return
            val from = message.from ?: return
            val body = message.body
            val attachment = XmppAttachments.fromExtensions(message.extensions)
            val info = XmppMessageActions.parse(message.extensions, body)
            if (body.isNullOrBlank() && attachment == null && info.fastening == null && !info.retracted) return
            // Live messages carry a null stanzaId because there is no archive result id, unlike
            // those from fetchHistory.
            messageListener?.invoke(
                IncomingMessage(
                    from.asBareJid().toString(),
                    from.resourceOrNull?.toString() ?: "",
                    body ?: "",
                    DelayInformation.from(message)?.stamp?.toInstant(),
                    null,
                    message.stanzaId,
                    attachment,
                    info,
                )
            )
        }

        override fun close() {
            // A second call returns here because conn is already null, so close runs its teardown
            // at most once per transport.
            val active = conn ?: return
            conn = null
            if (connection === active) connection = null
            // Automatic reconnection is switched off first, so Smack does not reconnect the
            // connection it is about to close.
            try { ReconnectionManager.getInstanceFor(active).disableAutomaticReconnection() } catch (_: Exception) {}
            // CSI-inactive (foreground only) and disconnect run on a daemon
            // thread; the caller waits at most closeJoinMs for it.
            val sendCsiInactive = role == ConnectionRole.FOREGROUND
            // CSI-inactive and disconnect run in one thread, so inactive is sent before
            // disconnecting. Each step has its own catch, so a failed CSI still lets the
            // disconnect run.
            val closeThread = Thread(Runnable {
                try {
                    if (sendCsiInactive &&
                        active.isAuthenticated &&
                        ClientStateIndicationManager.isSupported(active)
                    ) ClientStateIndicationManager.inactive(active)
                } catch (_: Exception) {}
                try { active.disconnect() } catch (_: Exception) {}
            }).apply { isDaemon = true }
            closeThread.start()
            // A snapshot is taken because a close path may write closeJoinMs again concurrently.
            val join = closeJoinMs
            // Thread.join(0) would wait without limit, so 0 is treated as not waiting at all.
            if (join > 0) {
                // Restores the interrupt flag so the caller can still see the interruption.
                try { closeThread.join(join) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            }
        }
    }

    companion object {
        const val NOT_CONNECTED = "NOT_CONNECTED"

        /**
         * Holds at most one client; a new registration replaces the previous one.
         */
        @Volatile private var activeInstance: XmppRealtimeClient? = null
        /**
         * A synchronized set in insertion order, shared by all threads that register or close
         * background clients.
         */
        private val backgroundInstances: MutableSet<XmppRealtimeClient> =
            Collections.synchronizedSet(LinkedHashSet())

        fun registerBackground(client: XmppRealtimeClient) {
            backgroundInstances.add(client)
        }

        fun unregisterBackground(client: XmppRealtimeClient) {
            backgroundInstances.remove(client)
        }

        fun closeAllBackground(reason: ConnectionReason) {
            // Iterating a synchronizedSet needs its lock, so the set is copied under the lock and
            // closed outside it. That way slow teardowns do not block register or unregister, and
            // three clients can take about 3 s in total.
            val clients = synchronized(backgroundInstances) { backgroundInstances.toList() }
            for (client in clients) {
                // A failure on one client is swallowed so the remaining clients still get closed.
                try { client.disconnectBounded(1000L, reason) } catch (_: Exception) {}
            }
        }

        fun registerActive(client: XmppRealtimeClient) {
            activeInstance = client
        }

        fun unregisterActive(client: XmppRealtimeClient) {
            // The identity check stops an older client that unregisters late from clearing a newer
            // active one.
            if (activeInstance === client) activeInstance = null
        }

        fun closeActiveConnectionForTaskRemoved() {
            activeInstance?.disconnectForTaskRemoved()
        }
    }
}
