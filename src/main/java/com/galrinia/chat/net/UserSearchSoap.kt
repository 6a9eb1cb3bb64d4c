/*
 * Builds a SOAP 1.2 request that searches users who have the chat feature, and turns the XML reply
 * into a page of directory users, a fault, or a malformed result. Replies are meant to be read
 * through readLimited, which caps them at one mebibyte, before parse sees them. Parse looks for a
 * Fault first, then reads the account elements. It drops accounts with no id or with the caller's
 * own id.
 */
package com.galrinia.chat.net

import java.io.InputStream
import org.w3c.dom.Element

object UserSearchSoap {
    const val FEATURE_CHAT = "WSC"
    /** Bound a pathological/proxied response before DOM parsing. */
    private const val MAX_RESPONSE_BYTES = 1 shl 20
    /** Fault codes that mean the sign-in is no longer valid. */
    private val AUTH_FAULT_CODES = setOf(
        "service.AUTH_EXPIRED",
        "service.AUTH_REQUIRED",
        "account.AUTH_FAILED",
    )

    sealed class Parsed {
        data class Page(val page: UserSearchPage) : Parsed()
        /** Whether this fault is one of the authentication fault codes. */
        data class Fault(val authExpired: Boolean) : Parsed()
        data object Malformed : Parsed()
    }

    /**
     * The query is escaped for the quoted attribute, and a negative offset is sent as 0.
     */
    fun requestBody(query: String, offset: Int): String = """
        <soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope">
          <soap:Body>
            <SearchUsersByFeatureRequest xmlns="urn:zimbraAccount" name="${xmlAttr(query)}" feature="$FEATURE_CHAT" offset="${offset.coerceAtLeast(0)}"/>
          </soap:Body>
        </soap:Envelope>
    """.trimIndent()

    /** Length-limited read so an oversized/streaming response can't OOM the client. */
    internal fun readLimited(input: InputStream): String? =
        SecureXml.readLimited(input, MAX_RESPONSE_BYTES)

    fun parse(xml: String, requestOffset: Int, myUserId: String?): Parsed {
        val doc = SecureXml.parse(xml) ?: return Parsed.Malformed
        val root = doc.documentElement ?: return Parsed.Malformed
        // A Fault anywhere under the root takes precedence over any response body. Only a trimmed
        // Code in the urn:zimbra namespace that matches a listed code counts as expired sign-in.
        firstDescendant(root, "Fault")?.let { fault ->
            val code = firstDescendant(fault, "Code", "urn:zimbra")?.textContent?.trim()
            return Parsed.Fault(authExpired = code in AUTH_FAULT_CODES)
        }
        val response = firstDescendant(root, "SearchUsersByFeatureResponse") ?: return Parsed.Malformed
        val accounts = children(response, "account")
        val users = accounts.mapNotNull { account ->
            val userId = account.getAttribute("id").trim().ifEmpty { null } ?: return@mapNotNull null
            if (userId == myUserId) return@mapNotNull null
            val attrs = children(account, "a").associate { it.getAttribute("n") to it.textContent.trim() }
            val accountName = account.getAttribute("name").trim().ifEmpty { null }
            val email = attrs["email"]?.ifEmpty { null } ?: accountName
            // The display name falls back from displayName to the account name, then email, then
            // id. For example, an account with only id "u1" shows as "u1".
            val displayName = attrs["displayName"]?.ifEmpty { null } ?: accountName ?: email ?: userId
            DirectoryUser(userId = userId, displayName = displayName, email = email)
        }.distinctBy { it.userId }
        // "true" in any case, or "1", means more pages. A missing attribute reads as an empty
        // string, so it means false.
        val more = response.getAttribute("more").trim().equals("true", ignoreCase = true) ||
            response.getAttribute("more").trim() == "1"
        // The next offset counts every returned account, including dropped ones. For example,
        // offset 20 with 10 accounts gives 30.
        return Parsed.Page(UserSearchPage(users, more, requestOffset.coerceAtLeast(0) + accounts.size))
    }

    private fun children(parent: Element, name: String): List<Element> = SecureXml.children(parent, name)
    private fun firstDescendant(parent: Element, name: String, namespace: String? = null): Element? =
        SecureXml.firstDescendant(parent, name, namespace)

    /** Attribute-value escape (the `name="..."` is quoted). */
    private fun xmlAttr(value: String): String = SecureXml.escapeAttr(value)
}
