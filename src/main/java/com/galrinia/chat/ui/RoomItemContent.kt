package com.galrinia.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.PresenceState
import com.galrinia.chat.xmpp.XmppRealtimeClient
import com.galrinia.chat.xmpp.presenceFor

private class RoomItemContent(
    private val items: List<Any>,
    private val store: TokenStore,
    private val resolver: DisplayNameResolver,
    private val presenceEnabled: Boolean,
    private val latestMessages: SnapshotStateMap<String, XmppRealtimeClient.IncomingMessage>,
    private val onOpenRoom: (Room) -> Unit,
    private val presenceStates: State<Map<String, PresenceState>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        itemComposableChanged: Int,
    ) {
        // Every entry in items must be a Room, or this cast throws.
        val room = items[index] as Room
        // Direct chats track the presence of the first other non-blank member.
        val otherUserId =
            if (room.type == "group") {
                // Group rooms pass no member id to presenceFor.
                null
            } else {
                // Skips blank ids and store.userId. If no member remains, the id is null.
                room.members.firstOrNull { member ->
                    member.isNotBlank() && member != store.userId
                }
            }
        // The open handler is remembered per callback and room, so it is rebuilt only when either
        // changes. Rooms with no entry in latestMessages get a null preview.
        RoomRow(
            room = room,
            store = store,
            resolver = resolver,
            presenceState =
            presenceFor(
                presenceEnabled,
                readPresenceStates(presenceStates),
                otherUserId,
            ),
            previewMessage = latestMessages[room.id],
            onOpen = remember(onOpenRoom, room) { RoomOpenAction(onOpenRoom, room) },
        )
    }
}
