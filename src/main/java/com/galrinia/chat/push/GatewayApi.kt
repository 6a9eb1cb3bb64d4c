package com.galrinia.chat.push

import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.telemetry.StageReason

import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Push-gateway device registry API. POSTs to
 * {gatewayBase}/devices/{register,unregister,telemetry} and looks up event rooms
 * under {gatewayBase}/devices/events, authenticated with the ZM_AUTH_TOKEN
 * cookie.
 *
 * The push token is never logged here.
 */
class GatewayApi(
    private val client: OkHttpClient = AuthApi.defaultClient(),
) {
    /**
     * Register (or refresh) this device's push token via `/devices/register`.
     * No-ops (returns -1) when push isn't enabled or no gateway is configured.
     */
    suspend fun registerDevice(
        authToken: String,
        deviceId: String,
        pushToken: String,
        appVersion: String?,
        device: DeviceInfo,
    ): Int = withContext(Dispatchers.IO) {
        // -1 marks a request that was never sent, distinct from any HTTP status.
        if (!PushConfig.pushEnabled || PushConfig.gatewayBase == null) return@withContext -1
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("platform", "android")
            put("provider", "fcm")
            put("push_token", pushToken)
            put("app_version", appVersion)
            put("device", device.toJson())
        }
        postJson(authToken, "/devices/register", body)
    }

    /**
     * Remove a registration (logout). Best-effort; absence is fine.
     */
    suspend fun unregisterDevice(
        authToken: String,
        deviceId: String?,
    ): Int = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            // org.json drops a key put with a null value, so a null deviceId sends an empty
            // object.
            put("device_id", deviceId)
        }
        postJson(authToken, "/devices/unregister", body)
    }

    /**
     * POST an already serialized telemetry batch as-is; this method adds no
     * fields.
     */
    suspend fun postTelemetry(
        authToken: String,
        jsonBody: String,
    ): Int = withContext(Dispatchers.IO) {
        postRaw(authToken, "/devices/telemetry", jsonBody)
    }

    /**
     * Authenticated event-to-room lookup for [eventId], bound to [deviceId].
     * The response body is parsed only when it is at most [MAX_ROOM_RESPONSE]
     * characters; an unparsable body is classified from the status alone. A
     * timeout maps to Transient(TIMEOUT), any other failure to
     * Transient(NETWORK_ERROR).
     */
    suspend fun getEventRoom(
        authToken: String,
        eventId: String,
        deviceId: String,
    ): RoomLookup = withContext(Dispatchers.IO) {
        // A missing gateway is reported as a transient failure, not as a definite answer about the
        // room.
        val gateway = PushConfig.gatewayBase
            ?: return@withContext RoomLookup.Transient(StageReason.NETWORK_ERROR)
        // addPathSegment percent-encodes eventId, so a slash in it stays inside one segment.
        val url = (gateway + "/devices/events").toHttpUrl().newBuilder()
            .addPathSegment(eventId)
            .addPathSegment("room")
            .addQueryParameter("device_id", deviceId)
            .build()
        val carbonioOrigin = PushConfig.carbonioOrigin
        val request = Request.Builder()
            .url(url)
            .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
            .apply {
                // The origin header is sent only when an origin is configured.
                if (carbonioOrigin != null) {
                    header("X-Galrinia-Carbonio-Origin", carbonioOrigin)
                }
            }
            .get()
            .build()
        // InterruptedIOException is caught before Exception so that timeouts, including the call
        // deadline, report TIMEOUT rather than NETWORK_ERROR.
        try {
            lookupClient.newCall(request).execute().use { resp ->
                val json = try {
                    // A body over the limit is never parsed and yields null, the same as
                    // unreadable JSON.
                    resp.body?.string()?.let { if (it.length <= MAX_ROOM_RESPONSE) JSONObject(it) else null }
                } catch (_: Exception) {
                    null // unreadable or non-JSON body → classified from the status alone
                }
                // opt gives null for a missing key, and the as? casts turn wrongly typed fields
                // into null.
                val okField = json?.opt("ok")
                RoomLookup.from(
                    resp.code,
                    okField as? Boolean,
                    json?.opt("room_id") as? String,
                    json?.opt("code") as? String,
                )
            }
        } catch (_: InterruptedIOException) {
            RoomLookup.Transient(StageReason.TIMEOUT)
        } catch (_: Exception) {
            RoomLookup.Transient(StageReason.NETWORK_ERROR)
        }
    }

    // Room lookups get a tight end-to-end call deadline, built from the injected
    // [client]'s config.
    private val lookupClient: OkHttpClient by lazy {
        // newBuilder keeps the injected client's settings and adds a deadline covering connect,
        // write, read and body.
        client.newBuilder().callTimeout(ROOM_LOOKUP_TIMEOUT_S, TimeUnit.SECONDS).build()
    }

    private fun postJson(authToken: String, path: String, body: JSONObject): Int =
        postRaw(authToken, path, body.toString())

    private fun postRaw(authToken: String, path: String, body: String): Int {
        // -1 is returned both when no gateway is set and when the call throws, so callers cannot
        // tell the two apart.
        val gateway = PushConfig.gatewayBase ?: return -1
        val carbonioOrigin = PushConfig.carbonioOrigin
        val request = Request.Builder()
            .url(gateway + path)
            .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
            .apply {
                if (carbonioOrigin != null) {
                    header("X-Galrinia-Carbonio-Origin", carbonioOrigin)
                }
            }
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            // Only the status code is read, and use closes the response so the connection is
            // released.
            client.newCall(request).execute().use { it.code }
        } catch (_: Exception) {
            -1
        }
    }

    private companion object {
        /** End-to-end call deadline, in seconds, for a room lookup. */
        const val ROOM_LOOKUP_TIMEOUT_S = 5L
        /** Largest room-lookup response body, in characters, that is parsed. */
        const val MAX_ROOM_RESPONSE = 4_096
    }
}
