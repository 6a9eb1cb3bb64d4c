/*
 * Builds a RoomRow for one room, adding the presence of the direct-chat counterpart and the latest
 * message stored under the room id. Both come from snapshot-backed state, so a change to either
 * recomposes the row.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.PresenceState
import com.galrinia.chat.xmpp.XmppRealtimeClient
import com.galrinia.chat.xmpp.presenceFor

@Composable
internal fun RoomListItem(
    room: Room,
    store: TokenStore,
    resolver: DisplayNameResolver,
    presenceEnabled: Boolean,
    latestMessages: SnapshotStateMap<String, XmppRealtimeClient.IncomingMessage>,
    onOpenRoom: (Room) -> Unit,
    presenceStates: State<Map<String, PresenceState>>,
) {
        // Direct chats track the presence of the first other non-blank member.
        val otherUserId =
            if (room.type == "group") {
                null
            } else {
                // For example, members ["", "me", "u2"] with userId "me" yield "u2"; if no member
                // qualifies, the id stays null.
                room.members.firstOrNull { member ->
                    member.isNotBlank() && member != store.userId
                }
            }
        // The remember call, keyed on onOpenRoom and room, keeps one click action instance across
        // recompositions and builds a new one only when either key changes.
        RoomRow(
            room = room,
            store = store,
            resolver = resolver,
            presence =
            presenceFor(
                presenceEnabled,
                presenceStates.value,
                otherUserId,
            ),
            message = latestMessages[room.id],
            onClick = remember(onOpenRoom, room) { RoomOpenAction(onOpenRoom, room) },
        )
}
