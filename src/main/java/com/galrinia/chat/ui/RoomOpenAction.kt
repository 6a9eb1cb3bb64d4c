/*
 * Captures a room and a callback, and invoking it passes that room to onOpenRoom.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.net.Room

internal class RoomOpenAction(
    private val onOpenRoom: (Room) -> Unit,
    private val room: Room,
) : Function0<Unit> {
    override operator fun invoke() {
        onOpenRoom(room)
    }
}
