/*
 * Classifies the server's answer to a room lookup. from turns an HTTP code, ok flag, room id and
 * error code into one outcome. retryable tells the caller whether to look again, and failureReason
 * gives the stage reason to report once retries run out.
 */
package com.galrinia.chat.push

import com.galrinia.chat.telemetry.StageReason

/**
 * Outcome of looking up a room on the server, mapped from the HTTP answer
 * to something this device can act on.
 */
sealed class RoomLookup {
    data class Found(val roomId: String) : RoomLookup()
    object NotFound : RoomLookup()
    object Unavailable : RoomLookup()
    object AuthExpired : RoomLookup()

    /** The server rejected this device (HTTP 403). */
    object DeviceNotActive : RoomLookup()

    /** No usable answer: a network failure or an unexpected server
     * response. Retryable. */
    data class Transient(val reason: StageReason) : RoomLookup()

    /** Whether another lookup is worth trying. */
    val retryable: Boolean get() = this is NotFound || this is Transient

    /** The stage failure this outcome reports when no retry rescues it. */
    val failureReason: StageReason get() = when (this) {
        is Found -> StageReason.UNKNOWN // not a failure; here for totality
        // Unavailable and a rejected device are reported as ROOM_NOT_FOUND, the same as a plain
        // 404, so telemetry cannot tell them apart.
        NotFound, Unavailable, DeviceNotActive -> StageReason.ROOM_NOT_FOUND
        AuthExpired -> StageReason.AUTH_EXPIRED
        is Transient -> reason
    }

    companion object {
        private val ROOM_ID = Regex("[0-9A-Za-z][0-9A-Za-z._-]{0,127}")

        /** Map an HTTP answer to an outcome. */
        fun from(httpCode: Int, ok: Boolean?, roomId: String?, code: String?): RoomLookup = when {
            // -1 means no answer reached us.
            httpCode == -1 -> Transient(StageReason.NETWORK_ERROR)
            // The branches are order-sensitive. A 200 whose id fails the pattern, or a 200 with ok
            // false and another code, matches none of them and ends as Transient SERVER_ERROR, so
            // it is retried. The !! cannot throw, because isValidRoomId has already rejected null.
            httpCode == 200 && ok == true && isValidRoomId(roomId) -> Found(roomId!!)
            httpCode == 200 && ok == false && code == "unavailable" -> Unavailable
            httpCode == 401 -> AuthExpired
            httpCode == 403 -> DeviceNotActive
            httpCode == 404 -> NotFound
            // Anything else counts as a transient server error.
            else -> Transient(StageReason.SERVER_ERROR)
        }

        /** A room id starts alphanumeric and has at most 128 characters of
         * letters, digits, '.', '_' or '-'. */
        fun isValidRoomId(value: String?) =
            value != null && value.matches(ROOM_ID)
    }
}
