/*
 * Searches every known room in parallel and pairs each room with its archive result. The semaphore
 * that searchOneRoom acquires limits how many searches run at once.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.searchAllRooms(
    roomsState: MutableState<List<Room>?>,
    semaphore: Semaphore,
    client: XmppRealtimeClient,
    query: String,
): List<Pair<Room, XmppRealtimeClient.MamResult>> {
    // Results follow the room list's order. A null list gives an empty result.
    return (roomsState.value.orEmpty()).map { room ->
        async { searchOneRoom(semaphore, room, client, query) }
    }.awaitAll()
}
