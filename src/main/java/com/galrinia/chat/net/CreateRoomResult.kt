package com.galrinia.chat.net

/** Outcome of creating a room: only [Ok] has a new room. */
sealed class CreateRoomResult {
    /**
     * Conflict, BadRequest, Forbidden and Unauthorized each have their own case. Every other
     * failure lands in Error with its code.
     */
    data class Ok(val room: Room) : CreateRoomResult()
    /** An existing room already uses the name. */
    data object Conflict : CreateRoomResult()
    /** The request was rejected as invalid. */
    data object BadRequest : CreateRoomResult()
    /** Creating the room is not permitted. */
    data object Forbidden : CreateRoomResult()
    /** The session is not authorized. */
    data object Unauthorized : CreateRoomResult()
    /** Any other failure, described by [code]. */
    data class Error(val code: String) : CreateRoomResult()
}
