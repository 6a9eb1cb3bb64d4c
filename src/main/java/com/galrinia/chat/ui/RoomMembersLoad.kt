/*
 * Forwards every argument, in the same order, to loadRoomMembers. The loading flag, member list
 * and error holder are passed by reference, so the caller keeps observing the same states.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.Member
import com.galrinia.chat.net.Room

/** Loads the members of [room] into the given states. */
suspend fun loadMembersInScope(
    api: ChatsApi,
    server: String,
    token: String,
    room: Room,
    onSessionExpired: () -> Unit,
    membersLoading: MutableState<Boolean>,
    members: MutableState<List<Member>>,
    membersError: MutableState<Int?>
) {
    loadRoomMembers(
        api, server, token, room, onSessionExpired, membersLoading, members, membersError
    )
}
