/*
 * Renders the top block of the room info list. A direct chat gets a header built from the other
 * member's cached profile and presence, and a group gets its title, picture and description.
 */
package com.galrinia.chat.ui

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.PresenceState
import com.galrinia.chat.xmpp.presenceFor

@Composable
fun LazyItemScope.RoomInfoHeader(
    isGroup: Boolean,
    roomTitle: String,
    roomPicture: Bitmap?,
    room: Room,
    presenceEnabled: Boolean,
    presenceStates: Map<String, PresenceState>,
    myUserId: String?,
    profiles: SnapshotStateMap<String, DisplayNameCache.Entry>
) {
    if (!isGroup) {
        // The other member is the first non-blank id that differs from myUserId. When myUserId is
        // null, this is simply the first non-blank member.
        val other = room.members.firstOrNull { it.isNotBlank() && it != myUserId }
        // Falls back to roomTitle when there is no other member or no cached name for them.
        val otherName = other?.let { profiles[it]?.name } ?: roomTitle
        val otherEmail = other?.let { profiles[it]?.email }
        DirectHeader(otherName, otherEmail, presenceFor(presenceEnabled, presenceStates, other))
    } else {
        GroupHeader(roomTitle, roomPicture, room.description)
    }
}
