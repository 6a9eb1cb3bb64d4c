package com.galrinia.chat.call

import org.json.JSONObject

/**
 * One voice call as the push gateway reports it to the signed-in user. [direction] is
 * "incoming" or "outgoing" from this user's side; [status] is ringing, accepted, declined,
 * missed, cancelled or ended. Times are epoch seconds, 0 when not set.
 */
data class VoiceCall(
    val id: String,
    val roomId: String,
    val status: String,
    val direction: String,
    val peerUserId: String,
    val expiresAt: Long,
    val createdAt: Long = 0,
    val startedAt: Long = 0,
    val endedAt: Long = 0,
) {
    companion object {
        fun fromJson(o: JSONObject) = VoiceCall(
            id = o.getString("call_id"),
            roomId = o.optString("room_id"),
            status = o.getString("status"),
            direction = o.getString("direction"),
            peerUserId = o.optString("peer_user_id"),
            expiresAt = o.optLong("expires_at"),
            createdAt = o.optLong("created_at"),
            startedAt = o.optLong("started_at"),
            endedAt = o.optLong("ended_at"),
        )
    }
}
