/*
 * A file-private function object whose invocation passes the captured room to onOpenRoom.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.net.Room

private class RoomOpenActionB(
    private val onOpenRoom: (Room) -> Unit,
    private val room: Room,
) : Function0<Unit> {
    override operator fun invoke() {
        onOpenRoom(room)
    }
}
