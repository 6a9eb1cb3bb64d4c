package com.galrinia.chat.call

import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.push.PushConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice calls through the push gateway: `{gatewayBase}/calls/...`, authenticated like
 * [com.galrinia.chat.push.GatewayApi] with the ZM_AUTH_TOKEN cookie and the origin header. Every
 * call answers null / false when voice is off, no gateway is set, or the request fails.
 */
class VoiceCallApi(
    private val client: OkHttpClient = AuthApi.defaultClient(),
) {
    /** Rings [peerUserId] in [roomId]; the new call's id. */
    suspend fun start(token: String, roomId: String, peerUserId: String): String? =
        request(token, "POST", "/calls", JSONObject().put("room_id", roomId).put("peer_user_id", peerUserId))
            ?.let { JSONObject(it).optString("call_id").ifBlank { null } }

    /** The call ringing for this user, if any. */
    suspend fun pending(token: String): VoiceCall? =
        request(token, "GET", "/calls/pending")?.takeIf { it.isNotBlank() }?.let { VoiceCall.fromJson(JSONObject(it)) }

    suspend fun detail(token: String, callId: String): VoiceCall? =
        request(token, "GET", "/calls/${segment(callId)}")?.let { VoiceCall.fromJson(JSONObject(it)) }

    suspend fun accept(token: String, callId: String): Boolean = request(token, "POST", "/calls/${segment(callId)}/accept") != null

    suspend fun decline(token: String, callId: String): Boolean = request(token, "POST", "/calls/${segment(callId)}/decline") != null

    suspend fun end(token: String, callId: String): Boolean = request(token, "POST", "/calls/${segment(callId)}/end") != null

    /** The media server URL and access token for joining the accepted call. */
    suspend fun join(token: String, callId: String): Pair<String, String>? =
        request(token, "POST", "/calls/${segment(callId)}/join")?.let { body ->
            val o = JSONObject(body)
            val url = o.optString("url").ifBlank { null } ?: return@let null
            val access = o.optString("token").ifBlank { null } ?: return@let null
            url to access
        }

    /** The calls of [roomId], oldest first, for the conversation's history rows. */
    suspend fun history(token: String, roomId: String): List<VoiceCall> =
        request(token, "GET", "/calls?room_id=${segment(roomId)}")?.let { body ->
            val array = JSONArray(body)
            (0 until array.length()).map { VoiceCall.fromJson(array.getJSONObject(it)) }
        }.orEmpty()

    private fun segment(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    /** The 2xx body ("" when empty), or null. */
    private suspend fun request(token: String, method: String, path: String, body: JSONObject? = null): String? =
        withContext(Dispatchers.IO) {
            val gateway = PushConfig.gatewayBase
            if (!PushConfig.voiceEnabled || gateway == null) return@withContext null
            try {
                val origin = PushConfig.carbonioOrigin
                val request = Request.Builder()
                    .url((gateway + path).toHttpUrl())
                    .header("Cookie", "ZM_AUTH_TOKEN=$token")
                    .apply { if (origin != null) header("X-Galrinia-Carbonio-Origin", origin) }
                    .method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.string().orEmpty() else null
                }
            } catch (_: Exception) {
                null
            }
        }
}
