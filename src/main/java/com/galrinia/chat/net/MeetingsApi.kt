/*
 * Gets the meeting id for a chat room over HTTP and lists active meetings by room, sending the
 * ZM_AUTH_TOKEN cookie with every request. meetingForRoom looks up the room's meeting and creates
 * a permanent one on 404. It hands each response body to parseMeeting, which checks the id and
 * starts the meeting if it is not yet active. All blocking calls run on Dispatchers.IO.
 */
package com.galrinia.chat.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MeetingsApi(private val client: OkHttpClient) {
    suspend fun meetingForRoom(domain: String, token: String, room: Room): ApiResult<String> = withContext(Dispatchers.IO) {
        val base = "https://$domain/services/chats/"
        val request = Request.Builder().url(base + "rooms/${room.id}/meeting").header("Cookie", "ZM_AUTH_TOKEN=$token").build()
        try {
            val existing = client.newCall(request).execute().use { resp ->
                when (resp.code) {
                    200 -> parseMeeting(resp.body?.string(), base, token)
                    401 -> ApiResult.Unauthorized
                    // null means there is no meeting yet, and it is the only result that falls
                    // through to the create request below.
                    404 -> null
                    else -> ApiResult.NetworkError("HTTP ${resp.code}")
                }
            }
            if (existing != null) return@withContext existing

            // No meeting for this room yet: create a permanent one.
            val body = JSONObject()
                .put("roomId", room.id)
                .put("meetingType", "permanent")
                .put("name", if (room.type == "group") room.name.orEmpty() else "")
                .toString()
                .toRequestBody("application/json".toMediaType())
            val create = Request.Builder().url(base + "meetings").header("Cookie", "ZM_AUTH_TOKEN=$token").post(body).build()
            client.newCall(create).execute().use { resp ->
                when (resp.code) {
                    200, 201 -> parseMeeting(resp.body?.string(), base, token)
                    401 -> ApiResult.Unauthorized
                    else -> ApiResult.NetworkError("HTTP ${resp.code}")
                }
            }
        } catch (e: IOException) {
            // Failures from any of the up to three calls end up here, reported as the exception's
            // simple class name; this includes the start call inside parseMeeting.
            ApiResult.NetworkError(e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            ApiResult.NetworkError("INVALID_MEETING_RESPONSE")
        }
    }

    suspend fun activeMeetings(domain: String, token: String): ApiResult<Map<String, String>> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("https://$domain/services/chats/meetings").header("Cookie", "ZM_AUTH_TOKEN=$token").build()
        try {
            client.newCall(request).execute().use { resp ->
                when (resp.code) {
                    200 -> {
                        // A missing body becomes an empty string, which JSONArray rejects, so the
                        // catch below reports that exception's class name.
                        val array = JSONArray(resp.body?.string().orEmpty())
                        val values = linkedMapOf<String, String>()
                        for (i in 0 until array.length()) {
                            // Entries that are not objects are skipped instead of failing the
                            // whole list.
                            val item = array.optJSONObject(i) ?: continue
                            val id = item.optString("id")
                            val roomId = item.optString("roomId")
                            // Both ids must be exactly 36 characters, each a hex digit or hyphen,
                            // and a missing field reads as empty and fails. A later active entry
                            // for the same roomId overwrites the earlier id.
                            if (item.optBoolean("active") && id.matches(Regex("[0-9a-fA-F-]{36}")) && roomId.matches(Regex("[0-9a-fA-F-]{36}"))) values[roomId] = id
                        }
                        ApiResult.Ok(values)
                    }
                    // Unlike meetingForRoom, this call also treats 403 as Unauthorized.
                    401, 403 -> ApiResult.Unauthorized
                    else -> ApiResult.NetworkError("HTTP ${resp.code}")
                }
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e.javaClass.simpleName)
        }
    }

    private fun parseMeeting(body: String?, base: String, token: String): ApiResult<String> {
        val json = try {
            JSONObject(body.orEmpty())
        } catch (e: Exception) {
            return ApiResult.NetworkError("INVALID_MEETING_RESPONSE")
        }
        val id = json.optString("id")
        if (!id.matches(Regex("[0-9a-fA-F-]{36}"))) return ApiResult.NetworkError("INVALID_MEETING_ID")
        // A meeting that is already active returns at once; a missing "active" flag counts as
        // inactive and leads to the start call.
        if (json.optBoolean("active", false)) return ApiResult.Ok(id)
        // This blocking call has no try of its own, so its IOException passes to the catch in
        // meetingForRoom.
        val start = Request.Builder().url(base + "meetings/$id/start").header("Cookie", "ZM_AUTH_TOKEN=$token").post("".toRequestBody("application/json".toMediaType())).build()
        return client.newCall(start).execute().use { resp ->
            when (resp.code) {
                200, 201, 204 -> ApiResult.Ok(id)
                401, 403 -> ApiResult.Unauthorized
                else -> ApiResult.NetworkError("MEETING_START_HTTP_${resp.code}")
            }
        }
    }
}
