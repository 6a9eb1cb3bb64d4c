package com.galrinia.chat.net

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches and creates chat rooms through the Chats service: `/services/chats/...`. Each call needs
 * only the server host and the session's ZM_AUTH_TOKEN cookie. Calls run on `IO` and network and
 * parse failures collapse to [ApiResult]/[CreateRoomResult] and the other result types.
 */
class ChatsApi(private val client: OkHttpClient) {

    /**
     * `GET /services/chats/rooms?extraFields=members` — the room list with member entries embedded.
     * Returns [ApiResult.Unauthorized] on 401/403, [ApiResult.NetworkError] on any other failure.
     * An empty array yields an empty list ([ApiResult.Ok]).
     */
    suspend fun getRooms(serverDomain: String, authToken: String): ApiResult<List<Room>> =
        withContext(Dispatchers.IO) {
            // The session token travels only in the Cookie header, over HTTPS to the given host.
            val request = Request.Builder()
                .url("https://$serverDomain/services/chats/rooms?extraFields=members")
                .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
                .build()
            try {
                // use closes the response on every branch, including the error codes whose body is
                // never read.
                client.newCall(request).execute().use { response ->
                    when (response.code) {
                        200 -> {
                            // A missing body becomes "", which JSONArray rejects; that exception,
                            // like any from parseRoom below, is caught by the outer handler as a
                            // NetworkError.
                            val array = JSONArray(response.body?.string() ?: "")
                            // One room that fails to parse fails the whole list; no partial list
                            // is returned.
                            val rooms = (0 until array.length())
                                .map { parseRoom(array.getJSONObject(it)) }
                                // Newest first; rooms without a timestamp sink to the bottom.
                                .sortedByDescending { it.updatedAt ?: "" }
                            ApiResult.Ok(rooms)
                        }
                        401, 403 -> ApiResult.Unauthorized
                        else -> ApiResult.NetworkError("HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // Report only the exception class — never the auth-cookie-bearing request or headers.
                ApiResult.NetworkError(e.javaClass.simpleName)
            }
        }

    /**
     * `POST /services/chats/rooms` with the given JSON [body].
     *
     * HTTP 200/201 → parse the response JSON via [parseRoom] and return [CreateRoomResult.Ok] iff a
     * room with a non-blank id came back; otherwise [CreateRoomResult.Error] with a `MISSING_ROOM_ID`
     * detail (a malformed 2xx body ends up there too). 401 → [CreateRoomResult.Unauthorized],
     * 403 → [CreateRoomResult.Forbidden], 409 → [CreateRoomResult.Conflict], 400 →
     * [CreateRoomResult.BadRequest]; any other code or exception → [CreateRoomResult.Error]. The body
     * text is never parsed into the error variants and exceptions report only the class name.
     */
    suspend fun createRoom(
        serverDomain: String,
        authToken: String,
        body: JSONObject,
    ): CreateRoomResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://$serverDomain/services/chats/rooms")
            .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200, 201 -> {
                        // Parsing is wrapped separately so a malformed 2xx body becomes
                        // MISSING_ROOM_ID rather than an exception class name from the outer
                        // catch.
                        val room = try {
                            val json = JSONObject(response.body?.string() ?: "")
                            parseRoom(json)
                        } catch (e: Exception) {
                            null
                        }
                        // A parsed room with a blank id counts as failure, so Ok always carries a
                        // usable id.
                        if (room != null && room.id.isNotBlank()) {
                            CreateRoomResult.Ok(room)
                        } else {
                            CreateRoomResult.Error("MISSING_ROOM_ID")
                        }
                    }
                    401 -> CreateRoomResult.Unauthorized
                    403 -> CreateRoomResult.Forbidden
                    409 -> CreateRoomResult.Conflict
                    400 -> CreateRoomResult.BadRequest
                    else -> CreateRoomResult.Error("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Report only the exception class — never the auth-cookie-bearing request or headers.
            CreateRoomResult.Error(e.javaClass.simpleName)
        }
    }

    /**
     * `POST /services/chats/rooms/{TARGET}/forward` — a JSON array holding the original message and
     * its send time. 2xx → [ApiResult.Ok]; 401/403 → [ApiResult.Unauthorized]; everything else →
     * [ApiResult.NetworkError]. Same conventions as [getRooms]/[createRoom]: IO dispatcher, exceptions
     * collapsed to the simple class name. An invalid [targetRoomId] or an empty or oversized
     * [originalXml] is rejected with "INVALID_FORWARD" before any request is made.
     */
    suspend fun forwardMessage(
        serverDomain: String,
        authToken: String,
        targetRoomId: String,
        originalXml: String,
        sentAt: Instant,
    ): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // Checked before building the request, so an invalid target never reaches the URL path and
        // nothing is sent. The 250_000 limit counts UTF-16 chars of the XML, not bytes.
        if (!XmppForwardId.isValid(targetRoomId) || originalXml.isEmpty() || originalXml.length > 250_000) {
            ApiResult.NetworkError("INVALID_FORWARD")
        } else {
            // The endpoint takes an array; this sends exactly one entry per call.
            val body = JSONArray().put(
                JSONObject()
                    .put("originalMessage", originalXml)
                    // ISO-8601, as produced by Instant.toString.
                    .put("originalMessageSentAt", sentAt.toString()),
            )
            val request = Request.Builder()
                .url("https://$serverDomain/services/chats/rooms/$targetRoomId/forward")
                .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    when (response.code) {
                        in 200..299 -> ApiResult.Ok(Unit)
                        // These constants equal the literal 401 and 403 used by the other calls,
                        // so the mapping is the same.
                        HTTP_UNAUTHORIZED, HTTP_FORBIDDEN -> ApiResult.Unauthorized
                        else -> ApiResult.NetworkError("HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // Report only the exception class, never the request or its auth cookie.
                ApiResult.NetworkError(e.javaClass.simpleName)
            }
        }
    }

    /**
     * Fetches the full roster of [roomId] in one call. 200 → [parseMembers]; an unparseable body →
     * [MembersResult.Error] "MALFORMED". 401 → [MembersResult.Unauthorized], 403 →
     * [MembersResult.Forbidden], anything else → [MembersResult.Error]. Exceptions reduce to the class
     * name.
     */
    suspend fun getMembers(
        serverDomain: String,
        authToken: String,
        roomId: String,
    ): MembersResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(MemberRequests.membersUrl(serverDomain, roomId))
            .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200 -> {
                        try {
                            // The inner catch turns an unparseable or missing body into MALFORMED;
                            // only transport failures reach the outer catch.
                            MembersResult.Ok(parseMembers(JSONArray(response.body?.string() ?: "")))
                        } catch (e: Exception) {
                            MembersResult.Error("MALFORMED")
                        }
                    }
                    401 -> MembersResult.Unauthorized
                    403 -> MembersResult.Forbidden
                    else -> MembersResult.Error("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Report only the exception class, never the request or its auth cookie.
            MembersResult.Error(e.javaClass.simpleName)
        }
    }

    /**
     * One member mutation described by [request] (PUT, POST or DELETE; any other method →
     * [MemberMutationResult.Error] "METHOD"). 2xx → [MemberMutationResult.Ok]; 400/401/403/404/409 map
     * to their own variants; anything else → [MemberMutationResult.Error]. Same conventions as the
     * room calls: IO dispatch, collapsed exceptions.
     */
    suspend fun mutateMembers(
        serverDomain: String,
        authToken: String,
        request: MemberRequest,
    ): MemberMutationResult = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(request.url(serverDomain))
            .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
        // Null when the request has no JSON body. OkHttp requires a non-null body for PUT and
        // POST, so those get an empty one below, while DELETE accepts null and sends no body.
        val body = request.jsonBody?.toRequestBody("application/json; charset=utf-8".toMediaType())
        // Any method outside these three returns before a call is built, so nothing is sent.
        when (request.method) {
            "PUT" -> builder.put(body ?: ByteArray(0).toRequestBody())
            "POST" -> builder.post(body ?: ByteArray(0).toRequestBody())
            "DELETE" -> builder.delete(body)
            else -> return@withContext MemberMutationResult.Error("METHOD")
        }
        try {
            client.newCall(builder.build()).execute().use { response ->
                when (response.code) {
                    in 200..299 -> MemberMutationResult.Ok
                    // Each of these codes has its own variant so callers can react without parsing
                    // the body, which is never read.
                    400 -> MemberMutationResult.BadRequest
                    401 -> MemberMutationResult.Unauthorized
                    403 -> MemberMutationResult.Forbidden
                    404 -> MemberMutationResult.NotFound
                    409 -> MemberMutationResult.Conflict
                    else -> MemberMutationResult.Error("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Report only the exception class, never the request or its auth cookie.
            MemberMutationResult.Error(e.javaClass.simpleName)
        }
    }

    /**
     * `GET /services/chats/users/{userId}` — resolve a user's display name. 200 → [ApiResult.Ok] with
     * name (and email only if non-blank); a 2xx body WITHOUT a usable name is a failure
     * ([ApiResult.NetworkError] "MISSING_NAME"), never an empty name. 401/403 → [ApiResult.Unauthorized];
     * other codes/exceptions → [ApiResult.NetworkError]. Exceptions collapse to the simple class name.
     */
    suspend fun getUser(
        serverDomain: String,
        authToken: String,
        userId: String,
    ): ApiResult<UserInfo> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://$serverDomain/services/chats/users/$userId")
            .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    200 -> {
                        val json = JSONObject(response.body?.string() ?: "")
                        // optString yields "" for a missing key and "null" for a JSON null, so
                        // isNull is checked first; an absent, null or blank name ends in MISSING_NAME.
                        val name = if (json.isNull("name")) null else json.optString("name").takeIf { it.isNotBlank() }
                        if (name != null) {
                            ApiResult.Ok(
                                UserInfo(
                                    userId,
                                    name,
                                    if (json.isNull("email")) null else json.optString("email").takeIf { it.isNotBlank() },
                                ),
                            )
                        } else {
                            ApiResult.NetworkError("MISSING_NAME")
                        }
                    }
                    401, 403 -> ApiResult.Unauthorized
                    else -> ApiResult.NetworkError("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Report only the exception class, never the request or its auth cookie.
            ApiResult.NetworkError(e.javaClass.simpleName)
        }
    }

    /**
     * Used only by forwardMessage.
     */
    private companion object {
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
    }
}

/** Parses one room object. Absent/explicit-null `members` folds to an
 * empty list, never a failure. */
internal fun parseRoom(o: JSONObject): Room {
    // optJSONArray gives null for a missing, null or non-array value, so each of these becomes an
    // empty list.
    val memberList = o.optJSONArray("members")?.let { parseMembers(it) } ?: emptyList()
    return Room(
        id = o.optString("id", ""),
        type = o.optString("type", ""),
        updatedAt = if (o.isNull("updatedAt")) null else o.optString("updatedAt", "").ifBlank { null },
        name = if (o.isNull("name")) null else o.optString("name", "").ifBlank { null },
        members = memberList.map { it.userId },
        description = if (o.isNull("description")) null else o.optString("description", "").ifBlank { null },
        memberList,
    )
}

/** Parses room members, skipping entries without a usable `userId` and
 * keeping only the first entry per `userId`. */
internal fun parseMembers(arr: JSONArray): List<Member> =
    (0 until arr.length()).mapNotNull { i ->
        val obj = arr.optJSONObject(i) ?: return@mapNotNull null
        // Checked with isNull first because optString turns JSON null into the text "null". A
        // blank id counts as missing.
        val userId = if (obj.isNull("userId")) null else obj.optString("userId").ifBlank { null }
        userId?.let {
            Member(
                it,
                obj.optBoolean("owner", false),
                obj.optBoolean("external", false),
                obj.optBoolean("temporary", false),
            )
        }
    }.distinctBy { it.userId }
