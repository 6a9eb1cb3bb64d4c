package com.galrinia.chat.net

/**
 * SOAP GetInfo request body and response parsing for the presence-capability check,
 * based on the `carbonioWscShowUsersPresence` account attribute.
 */
object PresenceCapabilitySoap {

    const val ATTR_SHOW_USERS_PRESENCE = "carbonioWscShowUsersPresence"

    /** Minimal GetInfo body: attrs section only, for the current account. */
    val REQUEST_BODY = """
        <soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope">
          <soap:Body>
            <GetInfoRequest xmlns="urn:zimbraAccount" sections="attrs"/>
          </soap:Body>
        </soap:Envelope>
    """.trimIndent()

    /**
     * Presence is enabled ONLY when at least one matching attr is present and every
     * matching attr is exactly `TRUE`.
     */
    fun parse(xml: String): Boolean {
        // Unparseable XML or a missing root also means presence is disabled.
        val doc = SecureXml.parse(xml) ?: return false
        val root = doc.documentElement ?: return false
        // A Fault anywhere in the document disables presence, even when a GetInfoResponse is also
        // present.
        if (SecureXml.firstDescendant(root, "Fault") != null) return false
        val info = SecureXml.firstDescendant(root, "GetInfoResponse") ?: return false
        val attrValues = SecureXml.children(info, "attrs")
            .flatMap { SecureXml.children(it, "attr") }
            .filter { it.getAttribute("name") == ATTR_SHOW_USERS_PRESENCE }
            .map { it.textContent.trim() }
        // No matching attr: presence is treated as disabled.
        if (attrValues.isEmpty()) return false
        // The match is case-sensitive after trimming, so "true" counts as disabled. A second
        // matching attr set to "FALSE" also disables it.
        return attrValues.all { it == "TRUE" }
    }
}
