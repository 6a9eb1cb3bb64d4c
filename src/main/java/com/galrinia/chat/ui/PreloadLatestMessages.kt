/*
 * Loads the latest message for every known room concurrently. Each room gets its own
 * fetchLatestMessage call, and all calls share one semaphore and one result map.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Returns only after every fetch completes. A null room list starts nothing. If any fetch fails,
 * awaitAll rethrows that failure.
 */
internal suspend fun CoroutineScope.preloadLatestMessages(
    roomsState: MutableState<List<Room>?>,
    semaphore: Semaphore,
    client: XmppRealtimeClient,
    latestMessages: SnapshotStateMap<String, XmppRealtimeClient.IncomingMessage>,
) {
    (roomsState.value.orEmpty()).map { room ->
        async { fetchLatestMessage(semaphore, client, room, latestMessages) }
    }.awaitAll()
}
