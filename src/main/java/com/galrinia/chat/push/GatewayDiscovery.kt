/*
 * Looks up the push settings for a chat server domain by asking a registry over HTTPS and checking
 * its JSON reply. find turns the domain into an HTTPS origin and checks that origin before any
 * network call. It then sends one GET to the registry and checks the reply's schema, origin echo,
 * tenant, gateway URL and XMPP names. It builds a Config only when every check passes. Any other
 * outcome, including exceptions inside the request block, gives null.
 */
package com.galrinia.chat.push

import com.galrinia.chat.auth.AuthApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolves the push gateway for a server domain through the registry discovery endpoint.
 * The registry is queried only for a normalized HTTPS origin, and the returned gateway is
 * re-validated. Any mismatch, unsafe URL, or network failure yields null.
 */
class GatewayDiscovery(
    client: OkHttpClient = AuthApi.defaultClient(),
    private val registry: String = REGISTRY,
) {
    /**
     * The gateway is stored without its trailing slash. It can only be null when push and voice
     * are both disabled.
     */
    data class Config(
        val origin: String,
        val tenantId: String,
        val gateway: String?,
        val pushEnabled: Boolean,
        val voiceEnabled: Boolean,
        val xmppDomain: String,
        val pushServiceJid: String,
    )

    /**
     * Caps each whole call at 8 seconds; a timeout surfaces as an exception, which find turns into
     * null.
     */
    private val http = client.newBuilder()
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    suspend fun find(serverDomain: String): Config? = withContext(Dispatchers.IO) {
        val domain = serverDomain.trim().lowercase()
        val origin = "https://$domain"
        val expected = origin.toHttpUrlOrNull() ?: return@withContext null
        /**
         * Parsing and comparing the URL rejects inputs that are not a bare host. For example,
         * "a.com:8443" parses to host "a.com" and port 8443, and "a.com/x" gets path "/x", so both
         * return null.
         */
        if (expected.host != domain || expected.port != 443 ||
            expected.encodedPath != "/" || expected.username.isNotEmpty() ||
            expected.password.isNotEmpty()
        ) return@withContext null

        val base = registry.toHttpUrlOrNull()!!
        val url = base.newBuilder()
            .addPathSegments("v1/discovery")
            .addQueryParameter("server", origin)
            .build()
        try {
            http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                // A missing body, or one longer than 16384 characters, is refused before JSON
                // parsing.
                val text = r.body?.string()?.takeIf { it.length <= 16 * 1024 } ?: return@withContext null
                val root = JSONObject(text)
                // optInt gives 0 when the field is absent, so a reply without a schema version
                // fails. The registry must also echo the exact origin that was requested.
                if (root.optInt("schema_version") != 1 ||
                    root.optString("carbonio_origin") != origin
                ) return@withContext null
                val tenant = root.optString("tenant_id")
                if (tenant.isBlank()) return@withContext null
                val cfg = root.optJSONObject("config") ?: return@withContext null
                val rawGateway = cfg.optString("gateway_url").takeIf { it.isNotBlank() }
                // A gateway, if given, must be HTTPS on port 443 with root path only and
                // no credentials, query or fragment.
                val gateway = rawGateway?.toHttpUrlOrNull()
                // A gateway URL is checked only when one is given.
                if (rawGateway != null && (
                        gateway == null || gateway.scheme != "https" || gateway.port != 443 ||
                            gateway.encodedPath != "/" || gateway.username.isNotEmpty() ||
                            gateway.password.isNotEmpty() || gateway.query != null || gateway.fragment != null
                        )
                ) return@withContext null
                val pushEnabled = cfg.optBoolean("push_enabled")
                val voiceEnabled = cfg.optBoolean("voice_enabled")
                if ((pushEnabled || voiceEnabled) && gateway == null) return@withContext null
                // Values are lowercased before the regex, so mixed case passes. The default push
                // JID "push." plus the domain always contains the dot that is required.
                val xmppDomain = cfg.optString("xmpp_domain", "carbonio").lowercase()
                val pushJid = cfg.optString("push_service_jid", "push.$xmppDomain").lowercase()
                // Reject invalid domain/JID values instead of repairing them.
                val domainRe = Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*")
                if (xmppDomain.length > 253 || pushJid.length > 253 ||
                    !domainRe.matches(xmppDomain) || !domainRe.matches(pushJid) || '.' !in pushJid
                ) return@withContext null
                Config(origin, root.getString("tenant_id"), gateway?.toString()?.trimEnd('/'),
                    pushEnabled,
                    voiceEnabled,
                    xmppDomain,
                    pushJid)
            }
        } catch (_: Exception) {
            // Fail closed: any error yields no configuration.
            null
        }
    }

    companion object {
        private const val REGISTRY = "https://registry.example"
    }
}
