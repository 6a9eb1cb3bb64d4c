/*
 * Fetches a room's recent history through the realtime client and stores the newest entry flagged
 * as new content in a shared map keyed by room id. A semaphore caps how many of these fetches run
 * at once.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.galrinia.chat.net.Room
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.xmpp.XmppRealtimeClient

import kotlinx.coroutines.sync.Semaphore

internal suspend fun fetchLatestMessage(
    semaphore: Semaphore,
    client: XmppRealtimeClient,
    room: Room,
    latestMessages: SnapshotStateMap<String, XmppRealtimeClient.IncomingMessage>
) {
    // The permit is acquired before the try block, so the finally block only releases a permit
    // this call actually holds. The call suspends while no permits are free.
    semaphore.acquire()

    try {
        val result = client.fetchHistory(
            "${room.id}@muclight.${PushConfig.xmppDomain}",
            10
        )

        // Any result other than Ok gives null, and so does an Ok list with no isNewContent entry.
        val newest = (result as? XmppRealtimeClient.MamResult.Ok)
            ?.messages
            ?.lastOrNull { it.isNewContent }

        // On null the map is left untouched, so an earlier preview for the room is kept rather
        // than cleared.
        if (newest != null) {
            latestMessages[room.id] = newest
        }
    } finally {
        semaphore.release()
    }
}
