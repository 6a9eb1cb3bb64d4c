/*
 * Searches one room's archive for a query while holding a semaphore permit, so that callers can
 * cap concurrent searches.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.net.Room
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.xmpp.XmppRealtimeClient
import com.galrinia.chat.xmpp.searchMessages
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun searchOneRoom(
    semaphore: Semaphore,
    room: Room,
    client: XmppRealtimeClient,
    query: String,
): Pair<Room, XmppRealtimeClient.MamResult> {
    semaphore.withPermit {
        // Builds the room address in the same format that showMessageSnackbar matches against
        // incoming messages.
        val roomJid = "${room.id}@muclight.${PushConfig.xmppDomain}"
        val result = client.searchMessages(query, roomJid)
        // Returning from inside withPermit still releases the permit.
        return room to result
    }
}
