/*
 * Handles an incoming message by recording it as its room's latest message and then showing a
 * snackbar with the sender and a preview. For a room missing from the list, it reloads the rooms
 * through loadRooms under a shared throttle stamp and retries the lookup. findRoom rereads
 * roomsState, so the retry sees the reloaded list.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.Room
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

suspend fun showMessageSnackbar(
    latestMessages: SnapshotStateMap<String, XmppRealtimeClient.IncomingMessage>,
    msg: XmppRealtimeClient.IncomingMessage,
    context: Context,
    snackbarHostState: SnackbarHostState,
    roomsState: MutableState<List<Room>?>,
    lastUnknownRoomRefresh: MutableLongState,
    roomLoadMutex: Mutex,
    api: ChatsApi,
    store: TokenStore,
    outerScope: CoroutineScope,
    onSessionExpired: () -> Unit,
    resolver: DisplayNameResolver,
) {
    fun findRoom() = roomsState.value.orEmpty().firstOrNull { "${it.id}@muclight.${PushConfig.xmppDomain}" == msg.roomJid }

    val foundRoom = findRoom()
    if (foundRoom != null) {
        latestMessages[foundRoom.id] = msg
    } else {
        // Reload the room list for unknown rooms at most once every 3 seconds.
        val now = SystemClock.elapsedRealtime()
        // For example, if the last refresh was at 10_000 ms, a message at 12_500 ms skips the
        // reload and one at 13_001 ms triggers it. The stamp is set before loading, so calls that
        // arrive during the reload do not start another one.
        if (now - lastUnknownRoomRefresh.longValue > 3_000L) {
            lastUnknownRoomRefresh.longValue = now
            loadRooms(roomLoadMutex, api, store, outerScope, onSessionExpired, roomsState, snackbarHostState, context)
            val reloaded = findRoom()
            // If the room is still unknown, the message is not recorded, but the snackbar still
            // shows.
            if (reloaded != null) {
                latestMessages[reloaded.id] = msg
            }
        }
    }
    // Uses the part of the sender JID before "@" as the user id. A blank id falls back to the
    // unknown-sender text.
    val senderName = msg.senderJid.substringBefore("@").takeIf { it.isNotBlank() }
        ?.let { resolver.resolveUserName(it) }
        ?: context.getString(R.string.push_sender_unknown)
    val preview = msg.previewText { meta -> context.getString(R.string.attachment_preview, meta.name) }
    val text = context.getString(R.string.message_preview_format, senderName, preview)
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(text)
}
