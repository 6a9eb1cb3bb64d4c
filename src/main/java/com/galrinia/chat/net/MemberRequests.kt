package com.galrinia.chat.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the member-management HTTPS requests. Every path lives under a room's
 * members resource (`/services/chats/rooms/{roomId}/members`), and all path
 * segments are URL-encoded.
 */
object MemberRequests {

    /**
     * URLEncoder does form encoding, so a space becomes "+", which a path reads as a literal plus;
     * e.g. "a b" -> "a+b" -> "a%20b". A literal "+" is already "%2B".
     */
    private fun seg(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun membersPath(roomId: String) = "/services/chats/rooms/${seg(roomId)}/members"

    fun membersUrl(serverDomain: String, roomId: String) =
        "https://$serverDomain${membersPath(roomId)}"

    /** POST add-members: `[{"userId": uid, "owner": false}, ...]`. */
    fun add(roomId: String, userIds: List<String>): MemberRequest {
        // An empty userIds list still sends a body, "[]".
        val arr = JSONArray()
        // De-duplicate; added members are never owners.
        userIds.distinct().forEach { uid ->
            arr.put(JSONObject().put("userId", uid).put("owner", false))
        }
        return MemberRequest("POST", membersPath(roomId), arr.toString())
    }

    /** DELETE of the member resource, no body. */
    fun remove(roomId: String, userId: String) =
        MemberRequest("DELETE", membersPath(roomId) + "/" + seg(userId))

    /** PUT /owner, no body: promote to owner. */
    fun promote(roomId: String, userId: String) =
        MemberRequest("PUT", membersPath(roomId) + "/" + seg(userId) + "/owner")

    /** DELETE /owner, no body: demote to member. */
    fun demote(roomId: String, userId: String) =
        MemberRequest("DELETE", membersPath(roomId) + "/" + seg(userId) + "/owner")
}
