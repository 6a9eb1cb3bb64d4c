package com.galrinia.chat.push

import com.galrinia.chat.net.Room
import com.galrinia.chat.push.PushEventProcessor.SyncResult
import com.galrinia.chat.telemetry.StageReason

/**
 * The push sync for one exact room id. The room lookup is retried under
 * [lookupPolicy]; a stale read is retried under [stalePolicy] until it is
 * fresh. Rooms are fetched by id.
 */
internal class ExactRoomSync(
    private val ownJid: String,
    /** Look up the room id; retried under [lookupPolicy]. */
    private val lookupRoom: suspend () -> RoomLookup,
    private val loadRoom: suspend (String) -> RoomFetch,
    private val fetchLatest: suspend (Room) -> LatestFetch,
    private val lastNotifiedId: (roomId: String) -> String?,
    private val describe: suspend (LatestMessage) -> MessagePreview,
    private val clock: () -> Long,
    private val sleep: suspend (Long) -> Unit,
    private val lookupPolicy: RoomLookupPolicy = RoomLookupPolicy(),
    private val stalePolicy: StaleRetryPolicy = StaleRetryPolicy(),
    private val onUnmapped: (RoomLookup) -> Unit = {},
    private val onStaleRetry: (attempt: Int) -> Unit = {},
    private val onExhausted: () -> Unit = {},
) {
    /**
     * Fetch the named room's latest message by its stable id. A room still
     * unmapped after the bounded lookup is reported with the lookup's failure
     * reason; stale reads are retried until fresh or exhausted.
     */
    suspend fun run(): SyncResult<SyncPayload> {
        // Any non-Found lookup ends the sync with its failure reason; no room load or fetch is
        // attempted.
        val found = lookupRoomWithRetry(lookupPolicy, clock, sleep, lookupRoom)
        if (found !is RoomLookup.Found) {
            onUnmapped(found)
            return SyncResult(SyncPayload(room = null), found.failureReason)
        }
        val roomId = found.roomId
        // The loaded room is cached across stale retries.
        var resolved: Room? = null
        // Only a Found room is cached, so after a Missing result each retry calls loadRoom again
        // until it succeeds.
        return observeUntilFresh(stalePolicy, clock, sleep, onStaleRetry) {
            val room = resolved ?: when (val lookup = loadRoom(roomId)) {
                is RoomFetch.Found -> lookup.room.also { resolved = it }
                // A missing room counts as stale, so it is retried rather than failed.
                RoomFetch.Missing -> return@observeUntilFresh SyncObservation.Stale(
                    SyncResult(SyncPayload(room = null, roomId = roomId), null),
                )
                is RoomFetch.Failed -> return@observeUntilFresh failed(roomId, lookup.reason)
            }
            when (val latest = fetchLatest(room)) {
                is LatestFetch.Ok -> {
                    val payload = payloadFor(room, latest.message)
                    val result = SyncResult<SyncPayload>(payload, null)
                    // Only an unskipped message is fresh. No message, our own message or an
                    // already-notified one stays stale and is retried until something new arrives
                    // or retries run out.
                    if (latest.message != null && payload.skip == null) {
                        SyncObservation.Fresh(result)
                    } else {
                        SyncObservation.Stale(result)
                    }
                }
                // NotSupported is reported as a server error.
                LatestFetch.NotSupported -> failed(roomId, StageReason.SERVER_ERROR)
                is LatestFetch.Failed -> failed(roomId, latest.reason)
            }
        }.resolveExhausted { stale ->
            onExhausted()
            // On exhaustion only the room is kept; preview, stanza id and skip from the last stale
            // read are dropped.
            exhausted(stale, roomId)
        }
    }

    private fun failed(
        roomId: String,
        reason: StageReason,
    ): SyncObservation<SyncPayload> =
        SyncObservation.Failed(
            SyncResult(
                SyncPayload(room = null, roomId = roomId),
                reason,
            ),
        )

    /**
     * The payload to decide on. Our own stanza is flagged before it is
     * described, and a stanza equal to the last notified id is flagged as
     * already notified.
     */
    private suspend fun payloadFor(
        room: Room,
        msg: LatestMessage?,
    ): SyncPayload =
        when {
            // With no message there is no preview, and the caller treats it as stale.
            msg == null -> SyncPayload(room = room, roomId = room.id)

            // Our own message is skipped.
            msg.senderJid == ownJid -> SyncPayload(
                room = room,
                skip = SyncPayload.Skip.OWN_MESSAGE,
                roomId = room.id,
            )

            else -> {
                // Only messages from others are described.
                val preview = describe(msg)
                // A null stanza id never counts as already notified.
                val alreadyNotified = msg.stanzaId != null && msg.stanzaId == lastNotifiedId(room.id)
                SyncPayload(
                    room = room,
                    preview = preview,
                    stanzaId = msg.stanzaId,
                    skip = SyncPayload.Skip.ALREADY_NOTIFIED.takeIf { alreadyNotified },
                    roomId = room.id,
                )
            }
        }

    private fun exhausted(
        stale: SyncPayload?,
        roomId: String,
    ): SyncPayload =
        when {
            stale != null && stale.room != null -> SyncPayload(room = stale.room, roomId = roomId)
            else -> SyncPayload(room = null, roomId = roomId)
        }
}
