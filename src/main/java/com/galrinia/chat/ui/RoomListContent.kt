/*
 * Renders the body of the room list screen. Rooms are filtered by the trimmed search text, matched
 * against a resolved title or the room's own name. The screen then shows either an empty-state
 * message or a lazy list. That list stacks an optional progress row and an optional partial-search
 * notice above the matching rooms, followed by message search hits. Every input is Compose state
 * that is read and never written here, so changes to the query, the hits, the search flags or the
 * maps recompose the content.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.PresenceState
import com.galrinia.chat.xmpp.XmppRealtimeClient

// Content of the pull-to-refresh box: the filtered room list plus message search hits.
@Composable
internal fun BoxScope.RoomListContent(
    store: TokenStore,
    resolver: DisplayNameResolver,
    presenceEnabled: Boolean,
    presenceStates: State<Map<String, PresenceState>>,
    latestMessages: SnapshotStateMap<String, XmppRealtimeClient.IncomingMessage>,
    onOpenRoom: (Room) -> Unit,
    rooms: MutableState<List<Room>?>,
    searchTitles: SnapshotStateMap<String, String>,
    searchQuery: MutableState<String>,
    messageHits: MutableState<List<Pair<Room, XmppRealtimeClient.IncomingMessage>>>,
    searchingMessages: MutableState<Boolean>,
    searchUnavailable: MutableState<Boolean>,
) {
    // The !! requires the room list to be loaded before this composable runs; a null value throws.
    val allRooms = rooms.value!!
    // Because of trimming, a query made only of spaces counts as empty and every room passes the
    // filter.
    val query = searchQuery.value.trim()
    val filteredRooms = allRooms.filter { room ->
        if (query.isEmpty()) {
            true
        } else {
            // A room matches when its searchTitles entry or its name contains the query, ignoring
            // case. listOfNotNull drops whichever of the two is null. For example, the query "ops"
            // matches a room named "DevOps" even when its resolved title is "Team".
            val resolved = searchTitles[room.id]
            val candidates = listOfNotNull(resolved, room.name)
            candidates.any { it.contains(query, ignoreCase = true) }
        }
    }
    // The empty state appears only when no room matches, there are no hits and no message search
    // is running. Otherwise the list is shown, so the progress row or the hits stay visible even
    // when no room matches.
    if (filteredRooms.isEmpty() && messageHits.value.isEmpty() && !searchingMessages.value) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_chat_bubble_outline),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = TextMuted
            )
            Spacer(modifier = Modifier.height(12.dp))
            // isBlank agrees with the trimmed check above, so input made only of whitespace shows
            // the plain empty text rather than the no-results text.
            Text(
                text = stringResource(
                    if (searchQuery.value.isBlank()) R.string.room_list_empty else R.string.room_list_no_results
                ),
                color = TextMuted,
                textAlign = TextAlign.Center
            )
        }
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
            content = lazyListContent(
                filteredRooms = filteredRooms,
                searchingMessages = searchingMessages,
                searchUnavailable = searchUnavailable,
                store = store,
                resolver = resolver,
                presenceEnabled = presenceEnabled,
                latestMessages = latestMessages,
                onOpenRoom = onOpenRoom,
                presenceStates = presenceStates,
                messageHits = messageHits,
                searchTitles = searchTitles
            )
        )
    }
}

/**
 * Returns the LazyListScope lambda that the LazyColumn uses as its content, and the state is read
 * inside that lambda. Lazy keys must be unique across the whole list. The "room-" and "hit-"
 * prefixes keep room keys apart from hit keys. A hit key combines the room id with stanzaId,
 * falling back to messageId and then to the timestamp text.
 */
private fun lazyListContent(
    filteredRooms: List<Room>,
    searchingMessages: MutableState<Boolean>,
    searchUnavailable: MutableState<Boolean>,
    store: TokenStore,
    resolver: DisplayNameResolver,
    presenceEnabled: Boolean,
    latestMessages: SnapshotStateMap<String, XmppRealtimeClient.IncomingMessage>,
    onOpenRoom: (Room) -> Unit,
    presenceStates: State<Map<String, PresenceState>>,
    messageHits: MutableState<List<Pair<Room, XmppRealtimeClient.IncomingMessage>>>,
    searchTitles: SnapshotStateMap<String, String>
): LazyListScope.() -> Unit = {
    if (searchingMessages.value) {
        // The status rows are added with item and no key, while rooms and hits carry explicit
        // keys.
        item {
            // fillParentMaxWidth sizes the row to the LazyColumn's width, and it is only available
            // inside a lazy item scope.
            Box(
                modifier = Modifier
                    .fillParentMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.room_list_searching_messages),
                        color = TextMuted
                    )
                }
            }
        }
    }
    if (searchUnavailable.value) {
        // This notice is checked independently of the progress flag, so the notice and the spinner
        // can show together.
        item {
            Box(
                modifier = Modifier
                    .fillParentMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                Text(
                    text = stringResource(R.string.room_list_search_partial),
                    color = TextMuted
                )
            }
        }
    }
    items(
        filteredRooms,
        key = { room -> "room-${room.id}" }
    ) { room ->
        RoomListItem(
            room = room,
            store = store,
            resolver = resolver,
            presenceEnabled = presenceEnabled,
            latestMessages = latestMessages,
            onOpenRoom = onOpenRoom,
            presenceStates = presenceStates
        )
    }
    items(
        messageHits.value,
        key = { hit ->
            "hit-${hit.first.id}-${hit.second.run { stanzaId ?: messageId ?: timestamp.toString() }}"
        }
    ) { hit ->
        MessageHitItem(
            hit = hit,
            onOpenRoom = onOpenRoom,
            searchTitles = searchTitles
        )
    }
}
