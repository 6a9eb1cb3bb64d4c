/*
 * Fetches the server's GetInfo capabilities with a SOAP POST authenticated by the ZM_AUTH_TOKEN
 * cookie, and maps the HTTP outcome onto ApiResult. presenceEnabled calls fetch and keeps only the
 * presenceEnabled flag from a successful result. It passes Unauthorized and NetworkError through
 * unchanged. fetch runs the blocking call on Dispatchers.IO.
 */
package com.galrinia.chat.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads the presence capability from GetInfoRequest.
 */
class SessionCapabilitiesApi(private val client: OkHttpClient) {

    suspend fun presenceEnabled(serverDomain: String, authToken: String): ApiResult<Boolean> =
        when (val result = fetch(serverDomain, authToken)) {
            is ApiResult.Ok -> ApiResult.Ok(result.data.presenceEnabled)
            ApiResult.Unauthorized -> ApiResult.Unauthorized
            is ApiResult.NetworkError -> result
        }

    suspend fun fetch(serverDomain: String, authToken: String): ApiResult<SessionCapabilities> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://$serverDomain/service/soap/GetInfoRequest")
            .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
            .post(
                PresenceCapabilitySoap.REQUEST_BODY
                    .toRequestBody("application/soap+xml; charset=utf-8".toMediaType()),
            )
            .build()

        try {
            client.newCall(request).execute().use { response ->
                when {
                    response.code == 200 -> {
                        // The body is read through SecureXml.readLimited before parsing; a missing
                        // body, or a parse that yields null, still produces Ok with default
                        // SessionCapabilities() rather than an error.
                        val raw = response.body?.let { SecureXml.readLimited(it.byteStream()) }
                        ApiResult.Ok(raw?.let(SessionCapabilities::parse) ?: SessionCapabilities())
                    }
                    // Both 401 and 403 count as an expired or refused session; any other non-200
                    // status becomes NetworkError carrying the code.
                    response.code == 401 || response.code == 403 -> ApiResult.Unauthorized
                    else -> ApiResult.NetworkError("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Exceptions from the call, body reading or parsing become NetworkError named by the
            // exception's simple class name.
            ApiResult.NetworkError(e.javaClass.simpleName)
        }
    }
}
