package com.galrinia.chat.push

import android.content.Context
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.FallbackLabels
import com.galrinia.chat.telemetry.ConnectionReason
import com.galrinia.chat.telemetry.ConnectionRole
import com.galrinia.chat.telemetry.StageReason
import com.galrinia.chat.telemetry.Telemetry
import com.galrinia.chat.xmpp.XmppRealtimeClient
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Android orchestration for the per-event background fetch. Room matching, history lookup and
 * stale retries are driven by [ExactRoomSync]; this class builds its collaborators, races the
 * operation with a watchdog on a shared active-phase deadline (started by the first active phase,
 * so the pre-auth event mapping never counts against it), and disconnects the client when done.
 */
class BackgroundMessageSync(
    private val context: Context,
    private val store: TokenStore,
    private val res: Context,
    /** Push event id, used to look up the room the event belongs to. */
    private val eventId: String
) {
    /**
     * A missing token or user id ends the run with AUTH_EXPIRED before any network call is made or
     * the watchdog starts.
     */
    suspend fun run(): PushEventProcessor.SyncResult<SyncPayload> {
        val token = store.authToken
            ?: return PushEventProcessor.SyncResult(null, StageReason.AUTH_EXPIRED)
        val myBare = store.userId
            ?: return PushEventProcessor.SyncResult(null, StageReason.AUTH_EXPIRED)
        val myJid = "$myBare@${PushConfig.xmppDomain}"

        val api = ChatsApi(AuthApi.defaultClient())
        val gatewayApi = GatewayApi()
        val clientRef = AtomicReference<XmppRealtimeClient?>(null)

        // Active-phase deadline: Long.MAX_VALUE until the first active phase starts it. Once it
        // passes, the watchdog sets `budgetExpired` and disconnects the client, so in-flight work
        // surfaces TIMEOUT.
        val budgetExpired = AtomicBoolean(false)
        val activeStartedAt = AtomicLong(0L)
        val activeDeadlineAt = AtomicLong(Long.MAX_VALUE)
        fun startPhase() {
            // compareAndSet lets only the first active phase start the clock, so later calls to
            // startPhase never push the deadline back.
            if (activeStartedAt.compareAndSet(0L, System.currentTimeMillis())) {
                // Until connected, the budget is 20 s from the phase start. For example, a start
                // at t gives a deadline of t + 20_000.
                activeDeadlineAt.set(activeStartedAt.get() + 20_000L)
            }
        }
        // After the watchdog fires, network errors come from its forced disconnect, so they are
        // reported as TIMEOUT.
        fun netReason(): StageReason =
            if (budgetExpired.get()) StageReason.TIMEOUT else StageReason.NETWORK_ERROR

        // This scope is not a child of the caller's, so the finally block must cancel it.
        // Otherwise it would outlive run().
        val watchdog = CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                val remaining = activeDeadlineAt.get() - System.currentTimeMillis()
                if (remaining <= 0) break
                // A poll of at most 500 ms lets the loop pick up a deadline that was set or
                // extended after it last slept, including the first start from Long.MAX_VALUE.
                delay(minOf(remaining, 500))
            }
            budgetExpired.set(true)
            // Bound the teardown so a cleanup hang cannot block.
            clientRef.get()?.disconnectBounded(
                1_000L,
                ConnectionReason.TIMEOUT
            )
        }

        val resolver = DisplayNameResolver(
            api, DisplayNameCache(context), store.serverDomain, token, FallbackLabels.from(res)
        )

        val sync = ExactRoomSync(
            ownJid = myJid,
            lookupRoom = { gatewayApi.getEventRoom(token, eventId, store.deviceId) },
            loadRoom = { mappedRoomId ->
                // An active phase begins (the preceding event mapping lookup was pre-auth).
                startPhase()
                // Fetch the room list and pick the mapped room by id.
                when (val r = api.getRooms(store.serverDomain, token)) {
                    is ApiResult.Ok -> r.data.firstOrNull { it.id == mappedRoomId }
                        ?.let { RoomFetch.Found(it) } ?: RoomFetch.Missing
                    is ApiResult.NetworkError -> RoomFetch.Failed(netReason())
                    ApiResult.Unauthorized -> RoomFetch.Failed(StageReason.AUTH_EXPIRED)
                }
            },
            fetchLatest = fetch@{ room ->
                val existing = clientRef.get() ?: run {
                    val c = XmppRealtimeClient(
                        ConnectionRole.BACKGROUND_SYNC,
                        Telemetry.connectionSink(context)
                    )
                    // The client is stored before the budget check, so even an early return is
                    // disconnected and unregistered in the finally block.
                    clientRef.set(c)
                    // Register as a background client; unregistered again after the sync.
                    XmppRealtimeClient.registerBackground(c)
                    // Don't start connecting once the budget has already expired.
                    if (budgetExpired.get()) {
                        return@fetch LatestFetch.Failed(StageReason.TIMEOUT)
                    }
                    val connected = c.ensureConnected(
                        store.serverDomain, myBare, token, store,
                        onStateChange = {}, onAuthFailure = {},
                        reason = ConnectionReason.PUSH_SYNC
                    )
                    // A watchdog disconnect during the connect also yields false, and
                    // budgetExpired decides whether that is TIMEOUT.
                    if (!connected) {
                        return@fetch LatestFetch.Failed(
                            if (budgetExpired.get()) StageReason.TIMEOUT
                            else StageReason.NOT_CONNECTED
                        )
                    }
                    // Once connected, extend the deadline to the full budget from the phase start.
                    if (!budgetExpired.get()) {
                        // A connect at t + 5 s moves the deadline from t + 20 s to t + 40 s. Once
                        // expired, the watchdog has left its loop and would never read a new
                        // deadline.
                        activeDeadlineAt.set(activeStartedAt.get() + 40_000L)
                    }
                    c
                }
                val roomJid = "${room.id}@muclight.${PushConfig.xmppDomain}"
                // Only the newest of the last 10 archived messages with isNewContent is kept; if
                // none qualifies, the result is Ok(null).
                when (val r = existing.fetchHistory(roomJid, 10)) {
                    is XmppRealtimeClient.MamResult.Ok ->
                        LatestFetch.Ok(
                            r.messages.lastOrNull { it.isNewContent }?.let { m ->
                                LatestMessage(
                                    senderJid = m.senderJid,
                                    body = m.previewText { meta ->
                                        res.getString(R.string.attachment_preview, meta.name)
                                    },
                                    stanzaId = m.stanzaId
                                )
                            }
                        )
                    XmppRealtimeClient.MamResult.NotSupported -> LatestFetch.NotSupported
                    is XmppRealtimeClient.MamResult.Error -> LatestFetch.Failed(
                        if (budgetExpired.get()) StageReason.TIMEOUT
                        else if (r.detail == "NOT_CONNECTED") StageReason.NOT_CONNECTED
                        else StageReason.SERVER_ERROR
                    )
                }
            },
            lastNotifiedId = { roomId -> PushNotifier.lastNotifiedId(context, roomId) },
            describe = { m ->
                val senderBare = m.senderJid.substringBefore("@").ifBlank { null }
                val displayName = if (senderBare == null) {
                    res.getString(R.string.push_sender_unknown)
                } else {
                    resolver.resolveUserNameOrNull(senderBare)
                        ?: res.getString(R.string.push_sender_unknown)
                }
                MessagePreview(
                    displayName,
                    senderBare,
                    m.body.take(MAX_BODY_CHARS),
                    res.getString(R.string.message_preview_format, displayName, m.body).take(140)
                )
            },
            clock = { System.currentTimeMillis() },
            sleep = { ms -> delay(ms) },
            stalePolicy = StaleRetryPolicy(budgetMs = 40_000L),
            onUnmapped = { r -> EventLog.log(context, DiagEvent.PUSH_ROOM_UNMAPPED, r.failureReason.wire) },
            onStaleRetry = { attempt -> EventLog.log(context, DiagEvent.PUSH_STALE_RETRY, attempt.toString()) },
            onExhausted = { EventLog.log(context, DiagEvent.PUSH_STALE_GENERIC) }
        )
        return try {
            sync.run()
        } finally {
            watchdog.cancel()
            // Runs on success, failure and cancellation: disconnect off the caller's scope with a
            // bounded wait, then unregister the client.
            clientRef.get()?.let { c ->
                // NonCancellable: in a cancelled caller a plain withContext would throw at once and
                // skip both the disconnect and the unregister.
                withContext(NonCancellable + Dispatchers.IO) {
                    // This runs on success, failure and cancellation. The wait is bounded at 3 s,
                    // against 1 s for the watchdog's own teardown.
                    c.disconnectBounded(3_000L, ConnectionReason.PUSH_SYNC)
                }
                XmppRealtimeClient.unregisterBackground(c)
            }
        }
    }

    /**
     * Only MAX_BODY_CHARS is referenced. The 40_000 and 20_000 budgets are written as literals
     * above.
     */
    private companion object {
        // Legacy constants.
        @Deprecated("Legacy constant")
        const val TOTAL_BUDGET_MS = 40_000L
        @Deprecated("Legacy constant")
        const val CONNECT_TIMEOUT_MS = 20_000L
        @Deprecated("Legacy constant")
        const val MAX_BODY_CHARS = 500
    }
}
