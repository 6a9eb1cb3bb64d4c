/*
 * Runs a directory search as a SOAP POST and returns one page of results as an ApiResult. The
 * request body and response parsing both go through UserSearchSoap; offset and myUserId are passed
 * to the parser. The blocking call runs on Dispatchers.IO. The result depends on both the HTTP
 * status and the parse outcome.
 */
package com.galrinia.chat.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Performs one bounded synchronous SearchUsersByFeature request and returns one in-memory page. */
class UserDirectoryApi(private val client: OkHttpClient) {

    suspend fun search(
        serverDomain: String,
        authToken: String,
        query: String,
        offset: Int,
        myUserId: String?,
    ): ApiResult<UserSearchPage> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://$serverDomain/service/soap/SearchUsersByFeatureRequest")
            .header("Cookie", "ZM_AUTH_TOKEN=$authToken")
            .post(
                UserSearchSoap.requestBody(query, offset)
                    .toRequestBody("application/soap+xml; charset=utf-8".toMediaType()),
            )
            .build()

        try {
            client.newCall(request).execute().use { response ->
                when (response.code) {
                    // Auth statuses return before the body is read. Other non-200 statuses fall
                    // through, so a SOAP fault in an error body can still be recognised.
                    401, 403 -> return@withContext ApiResult.Unauthorized
                }
                // A missing body ends the call as an HTTP error without parsing.
                val xml = response.body?.let { UserSearchSoap.readLimited(it.byteStream()) }
                    ?: return@withContext ApiResult.NetworkError("HTTP ${response.code}")
                // Example: a 500 whose body parses as a Fault with authExpired gives Unauthorized.
                // A 500 that parses as a Page gives NetworkError("HTTP 500").
                when (val parsed = UserSearchSoap.parse(xml, offset, myUserId)) {
                    is UserSearchSoap.Parsed.Page ->
                        if (response.code == 200) ApiResult.Ok(parsed.page)
                        else ApiResult.NetworkError("HTTP ${response.code}")
                    is UserSearchSoap.Parsed.Fault ->
                        if (parsed.authExpired) ApiResult.Unauthorized
                        else ApiResult.NetworkError("SOAP_FAULT")
                    // Unparseable XML is reported as MALFORMED only on 200; otherwise the status
                    // code is reported.
                    UserSearchSoap.Parsed.Malformed ->
                        ApiResult.NetworkError(if (response.code == 200) "MALFORMED" else "HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e.javaClass.simpleName)
        }
    }
}
