package com.galrinia.chat.auth

import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.SecureXml
import java.io.IOException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sign-in through the server's SOAP account API: `AuthRequest` gives the session's auth token,
 * `GetInfoRequest` the account id. Both post to `https://<server>/service/soap/<Request>`.
 */
class AuthApi(private val client: OkHttpClient = defaultClient()) {

    sealed class Result {
        data class Ok(val authToken: String) : Result()
        data object BadCredentials : Result()
        data class Error(val kind: ErrorKind, val message: String) : Result()
    }

    enum class ErrorKind { HOST_NOT_FOUND, UNREACHABLE, CERTIFICATE, SERVER }

    suspend fun login(server: String, email: String, password: String): Result = withContext(Dispatchers.IO) {
        val body = """
            <soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope">
              <soap:Body>
                <AuthRequest xmlns="$ACCOUNT_NS">
                  <account by="name">${SecureXml.escapeAttr(email)}</account>
                  <password>${SecureXml.escapeAttr(password)}</password>
                </AuthRequest>
              </soap:Body>
            </soap:Envelope>
        """.trimIndent()
        try {
            client.newCall(soapRequest(server, "AuthRequest", body, null)).execute().use { response ->
                val root = response.body?.let { SecureXml.readLimited(it.byteStream()) }
                    ?.let { SecureXml.parse(it)?.documentElement }
                val fault = root?.let { SecureXml.firstDescendant(it, "Fault") }
                val token = root?.let { SecureXml.firstDescendant(it, "authToken") }?.textContent?.trim()
                when {
                    fault != null && SecureXml.firstDescendant(fault, "Code", FAULT_NS)?.textContent?.trim() == AUTH_FAILED ->
                        Result.BadCredentials
                    response.code == 200 && !token.isNullOrEmpty() -> Result.Ok(token)
                    else -> Result.Error(ErrorKind.SERVER, "HTTP ${response.code}")
                }
            }
        } catch (e: UnknownHostException) {
            Result.Error(ErrorKind.HOST_NOT_FOUND, e.javaClass.simpleName)
        } catch (e: IOException) {
            val certificate = e is SSLPeerUnverifiedException ||
                (e is SSLHandshakeException && e.cause is CertificateException)
            Result.Error(if (certificate) ErrorKind.CERTIFICATE else ErrorKind.UNREACHABLE, e.javaClass.simpleName)
        } catch (e: Exception) {
            Result.Error(ErrorKind.SERVER, e.javaClass.simpleName)
        }
    }

    /** The signed-in account's id from `GetInfoRequest`; 401/403 or an auth fault is Unauthorized. */
    suspend fun getUserId(serverDomain: String, token: String): ApiResult<String> = withContext(Dispatchers.IO) {
        val body = """
            <soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope">
              <soap:Body>
                <GetInfoRequest xmlns="$ACCOUNT_NS" sections="idents"/>
              </soap:Body>
            </soap:Envelope>
        """.trimIndent()
        try {
            client.newCall(soapRequest(serverDomain, "GetInfoRequest", body, token)).execute().use { response ->
                if (response.code == 401 || response.code == 403) return@withContext ApiResult.Unauthorized
                val root = response.body?.let { SecureXml.readLimited(it.byteStream()) }
                    ?.let { SecureXml.parse(it)?.documentElement }
                    ?: return@withContext ApiResult.NetworkError("HTTP ${response.code}")
                SecureXml.firstDescendant(root, "Fault")?.let { fault ->
                    val code = SecureXml.firstDescendant(fault, "Code", FAULT_NS)?.textContent?.trim()
                    return@withContext if (code in AUTH_FAULT_CODES) ApiResult.Unauthorized else ApiResult.NetworkError("SOAP_FAULT")
                }
                val info = SecureXml.firstDescendant(root, "GetInfoResponse")
                val id = info?.let { SecureXml.children(it, "id").firstOrNull() }?.textContent?.trim()
                if (id.isNullOrEmpty()) ApiResult.NetworkError("MALFORMED") else ApiResult.Ok(id)
            }
        } catch (e: Exception) {
            ApiResult.NetworkError(e.javaClass.simpleName)
        }
    }

    private fun soapRequest(server: String, name: String, body: String, token: String?): Request =
        Request.Builder()
            .url("https://$server/service/soap/$name")
            .apply { if (token != null) header("Cookie", "ZM_AUTH_TOKEN=$token") }
            .post(body.toRequestBody("application/soap+xml; charset=utf-8".toMediaType()))
            .build()

    companion object {
        private const val ACCOUNT_NS = "urn:zimbraAccount"
        private const val FAULT_NS = "urn:zimbra"
        private const val AUTH_FAILED = "account.AUTH_FAILED"
        private val AUTH_FAULT_CODES = setOf("service.AUTH_EXPIRED", "service.AUTH_REQUIRED", AUTH_FAILED)

        private val shared: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** The app's one HTTP client; every API shares its connection pool. */
        fun defaultClient(): OkHttpClient = shared
    }
}
