/*
 * Draws one search result as a tappable block holding a room title, a message preview and an
 * optional time, with a divider after it. The title prefers a search-supplied override, then the
 * room's own name, then a label derived from the room type. Tapping anywhere in the block passes
 * the room to onOpenRoom.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.XmppRealtimeClient

import java.time.ZoneId

import kotlin.Pair

@Composable
internal fun MessageHitItem(
    hit: Pair<Room, XmppRealtimeClient.IncomingMessage>,
    onOpenRoom: (Room) -> Unit,
    searchTitles: SnapshotStateMap<String, String>,
) {
            val (room, last) = hit
            // A blank body falls back to the attachment's name, or to an empty string when there
            // is no attachment, so a message that carries only a file still gets a preview.
            val preview = last.body.ifBlank { last.attachment?.name.orEmpty() }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenRoom(room) }
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text((searchTitles[room.id] ?: room.name ?: roomTypeLabel(room.type)), color = TextPrimary, fontWeight = FontWeight.Bold)
                Text(
                    preview,
                    color = TextMuted,
                    maxLines = 2,
                )
                // The time is shown in the device's default zone, and a message without a
                // timestamp shows no time line at all.
                last.timestamp?.let { value ->
                    Text(
                        value.atZone(ZoneId.systemDefault()).format(displayFormatter),
                        color = TextMuted,
                        fontSize = 12.sp,
                    )
                }
            }
            HorizontalDivider()
    }
