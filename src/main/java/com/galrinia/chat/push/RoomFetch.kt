/*
 * The result of fetching a room: the room itself, no such room, or a failure with its stage
 * reason.
 */
package com.galrinia.chat.push

import com.galrinia.chat.net.Room
import com.galrinia.chat.telemetry.StageReason

/** Outcome of fetching a room. */
sealed class RoomFetch {
    data class Found(val room: Room) : RoomFetch()
    object Missing : RoomFetch()
    data class Failed(val reason: StageReason) : RoomFetch()
}
