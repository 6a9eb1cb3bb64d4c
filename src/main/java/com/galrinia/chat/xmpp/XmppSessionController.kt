package com.galrinia.chat.xmpp

import com.galrinia.chat.telemetry.ConnectionReason
import com.galrinia.chat.telemetry.ConnectionRecord
import com.galrinia.chat.telemetry.ConnectionRole
import com.galrinia.chat.telemetry.ConnectionState
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Session-lifecycle single source of truth for one XMPP connection
 * owner (FOREGROUND or BACKGROUND_SYNC). Each owner is its own *slot*:
 * this controller never closes or replaces another owner's connection.
 * Inside its own slot it applies the hard rules:
 *
 *  - single path: at most one current session per role.
 *  - generation: closes/late callbacks of an old session can never drive
 *    the current one.
 *  - foreground-only gate: only the FOREGROUND slot has a gate that
 *    background entry and a logout close; the BACKGROUND_SYNC gate is
 *    always open.
 *  - one handshake gate: Opening → Authenticated | Failed | Stale.
 *
 * Pure JVM: the real connection is supplied as a [Transport] factory.
 */
class XmppSessionController(
    val role: ConnectionRole,
    private val sink: (ConnectionRecord) -> Unit = {},
    private val newSessionId: () -> String = { UUID.randomUUID().toString() },
) {
    /** The real connection behind the session lifecycle. */
    interface Transport {
        /** Establish + authenticate. True iff the handshake reached Authenticated. */
        suspend fun open(): Boolean

        /** Hard-close the underlying connection. */
        fun close()

        fun isAuthenticated(): Boolean
    }

    sealed class Outcome {
        /** A session is live and authenticated for this handshaker. */
        object Authenticated : Outcome()

        /** Fast path: the current session was already live and authenticated. */
        object AlreadyAuthenticated : Outcome()

        /** The handshaking session was superseded/closed mid-handshake. */
        object Stale : Outcome()

        /** The owner may not open (its gate is closed). */
        object NotAllowed : Outcome()

        data class Failed(
            val reason: ConnectionReason,
            val error: Throwable?,
        ) : Outcome()

        /**
         * True for both a fresh handshake and the reuse fast path.
         */
        fun isAuthenticated(): Boolean = this == Authenticated || this == AlreadyAuthenticated
    }

    /**
     * A live connection. Callers hold the session and must check [isLive]
     * before touching its connection; a closed session is no longer kept
     * as current.
     */
    class Session(
        val id: String,
        val generation: Long,
    ) {
        internal lateinit var transport: Transport

        @Volatile internal var authenticated = false
        internal val closed = AtomicBoolean(false)

        fun isClosed(): Boolean = closed.get()
    }

    private val mutex = Mutex()
    private val generation = AtomicLong(0)

    @Volatile private var current: Session? = null

    // BACKGROUND_SYNC starts allowed; FOREGROUND stays closed until enterForeground().
    @Volatile private var gateOpen = role == ConnectionRole.BACKGROUND_SYNC

    fun getCurrent(): Session? = current

    fun isForegroundAllowed(): Boolean = gateOpen

    /** The exact session that would currently back the owner: live and gate-allowed. */
    fun isLive(session: Session): Boolean =
        session === current &&
            !session.isClosed() &&
            session.generation == generation.get() &&
            gateOpen

    val hasLiveAuthenticatedSession: Boolean
        get() {
            // Reads the volatile once so the checks below all see the same session.
            val session = current ?: return false
            return isLive(session) &&
                session.authenticated &&
                session.transport.isAuthenticated()
        }

    /**
     * Foreground gate in. Only affects the FOREGROUND slot; a live
     * background sync is left running.
     */
    fun enterForeground() {
        // Does not bump the generation or touch the current session; the next connect() opens a
        // new one.
        if (role == ConnectionRole.FOREGROUND) gateOpen = true
    }

    /**
     * Enter the background. The FOREGROUND slot closes its gate. Every
     * slot bumps its generation so an in-flight handshake cannot
     * resurrect it, and closes its current session.
     */
    fun enterBackground(reason: ConnectionReason = ConnectionReason.APP_BACKGROUND) {
        if (role == ConnectionRole.FOREGROUND) gateOpen = false
        // Bumped before closing so an in-flight connect() sees its session as not live even if
        // open() still succeeds.
        generation.incrementAndGet()
        current?.let { closeSession(it, reason) }
    }

    /**
     * Close this slot's session and bump its generation. The FOREGROUND
     * slot additionally closes its gate exactly for a LOGOUT; other
     * reasons leave the gate open.
     */
    fun close(reason: ConnectionReason) {
        if (role == ConnectionRole.FOREGROUND && reason == ConnectionReason.LOGOUT) {
            gateOpen = false
        }
        // Generation is bumped for every reason; only LOGOUT also shuts the foreground gate.
        generation.incrementAndGet()
        current?.let { closeSession(it, reason) }
    }

    /**
     * Authenticate through the single gate. Reuses a live session,
     * replaces a dead one, once per lifecycle. [factory] builds the real
     * transport for the session. A session superseded mid-handshake is
     * closed and reported as [Outcome.Stale] without an error record.
     */
    suspend fun connect(
        reason: ConnectionReason,
        factory: (Session) -> Transport,
    ): Outcome =
        mutex.withLock {
            // Checked under the mutex so no handshake starts after the gate has been seen closed.
            if (!gateOpen) return Outcome.NotAllowed

            current?.let { existing ->
                if (isLive(existing) && existing.authenticated && existing.transport.isAuthenticated()) {
                    return Outcome.AlreadyAuthenticated
                }
                // Stale, dead, or half-open: close and replace once.
                closeSession(existing, reason)
            }

            // Captured before open() so that any enterBackground() or close() during the handshake
            // bumps the generation and isLive(session) turns false afterwards.
            val startGeneration = generation.get()
            val session = Session(newSessionId(), startGeneration)
            // If factory throws, nothing has been emitted and no session is current, because any
            // previous session was closed above.
            session.transport = factory(session)
            // Published before open() so a concurrent close() or enterBackground() can find and
            // close the handshaking session.
            current = session
            emit(session, ConnectionState.CONNECTING, reason)

            return try {
                val ok = session.transport.open()
                // open() may return after the session was superseded, so its result is ignored
                // unless the session is still the live current one.
                if (!isLive(session)) {
                    // Superseded during the handshake: close without an error record.
                    closeSession(session, ConnectionReason.APP_BACKGROUND)
                    return Outcome.Stale
                }
                if (ok) {
                    session.authenticated = true
                    emit(session, ConnectionState.AUTHENTICATED, reason)
                    Outcome.Authenticated
                } else {
                    // open() returned false without throwing, so there is no error to report.
                    failSession(session, ConnectionReason.NETWORK_ERROR)
                    Outcome.Failed(ConnectionReason.NETWORK_ERROR, null)
                }
            } catch (error: TimeoutCancellationException) {
                failSession(session, ConnectionReason.TIMEOUT)
                throw error
            } catch (error: CancellationException) {
                // Owner scope/job cancellation must always propagate
                // (structured concurrency); cleanup happens here first.
                closeSession(session, reason)
                throw error
            } catch (error: Exception) {
                // A failure caused by a concurrent close is reported as Stale, not as a network
                // failure.
                if (!isLive(session)) {
                    closeSession(session, ConnectionReason.APP_BACKGROUND)
                    return Outcome.Stale
                }
                failSession(session, ConnectionReason.NETWORK_ERROR)
                Outcome.Failed(ConnectionReason.NETWORK_ERROR, error)
            }
        }

    /**
     * A non-suspend (re)authentication finished its success branch.
     * Returns whether the connection may be used — i.e. whether
     * [session] is NOT stale. If it is stale it is closed here, so no
     * second handshaker proceeds on a half-switched connection. Otherwise
     * it reports the now-proven authentication if the session had
     * authenticated.
     */
    fun onTransportReauthenticated(session: Session): Boolean {
        // A reauthentication that finished on a stale session must not keep that connection open.
        if (!isLive(session)) {
            closeSession(session, ConnectionReason.APP_BACKGROUND)
            return false
        }
        if (session.authenticated) {
            emit(session, ConnectionState.AUTHENTICATED, ConnectionReason.RETRY)
        }
        return true
    }

    /**
     * A transport error surfaced by a library callback for [session].
     * Publishes ERROR as long as the session is not already closed. A
     * BACKGROUND_SYNC session is then closed; a foreground session is
     * closed only when it is no longer live, to free its slot.
     */
    fun onTransportError(
        session: Session,
        reason: ConnectionReason = ConnectionReason.NETWORK_ERROR,
    ) {
        // Errors on a closed session are dropped so no ERROR follows its CLOSED.
        if (session.isClosed()) return
        emit(session, ConnectionState.ERROR, reason)
        // A sync session is one-shot: close it so its teardown runs.
        // The foreground slot is long-lived and survives a transient
        // transport error; only a stale foreground session is closed.
        if (role == ConnectionRole.BACKGROUND_SYNC || !isLive(session)) {
            closeSession(session, reason)
        }
    }

    private fun failSession(
        session: Session,
        reason: ConnectionReason,
    ) {
        // Only record a terminal ERROR when the session wasn't already closed.
        if (!session.isClosed()) emit(session, ConnectionState.ERROR, reason)
        closeSession(session, reason)
    }

    /** Close a session and publish its close exactly once; a repeated close only closes the transport again. */
    private fun closeSession(
        session: Session,
        reason: ConnectionReason,
    ) {
        // Only the first close publishes CLOSING and CLOSED; later calls still close the transport
        // again and swallow any error.
        if (!session.closed.compareAndSet(false, true)) {
            try {
                session.transport.close()
            } catch (_: Exception) {
            }
            return
        }
        // Only clears the slot if it still holds this session, so closing an old session never
        // drops a newer one.
        if (current === session) current = null
        emit(session, ConnectionState.CLOSING, reason)
        try {
            session.transport.close()
        } catch (_: Exception) {
        } finally {
            // CLOSED is published even when transport.close() throws.
            emit(session, ConnectionState.CLOSED, reason)
        }
    }

    private fun emit(
        session: Session,
        state: ConnectionState,
        reason: ConnectionReason,
    ) {
        // Exceptions from the sink are swallowed so recording never changes lifecycle results.
        try {
            sink(
                ConnectionRecord(
                    sessionId = session.id,
                    role = role,
                    state = state,
                    reason = reason,
                ),
            )
        } catch (_: Exception) {
            // The recorder is a port; it must never break the lifecycle.
        }
    }
}
