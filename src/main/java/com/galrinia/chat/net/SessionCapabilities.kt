/*
 * Turns the server's SOAP info response into a presence flag and message edit and delete time
 * limits, falling back to defaults on failure.
 */
package com.galrinia.chat.net

/**
 * Capacités exposées par le serveur.
 *
 * Les limites sont fournies en minutes par l'API SOAP.
 */
data class SessionCapabilities(
    val presenceEnabled: Boolean = false,
    val messageLimits: MessageActionLimits = MessageActionLimits(),
) {
    companion object {
        fun parse(xml: String): SessionCapabilities {
            // Unparseable XML, a Fault anywhere in the tree, or a missing GetInfoResponse all
            // yield the default capabilities.
            val root = SecureXml.parse(xml)?.documentElement ?: return SessionCapabilities()
            if (SecureXml.firstDescendant(root, "Fault") != null) return SessionCapabilities()
            val response = SecureXml.firstDescendant(root, "GetInfoResponse") ?: return SessionCapabilities()
            // Collects attr elements found inside the attrs children of the response.
            val attrs = SecureXml.children(response, "attrs").flatMap { SecureXml.children(it, "attr") }

            // Returns a value only when every attr with that name agrees after trimming: "5" twice
            // gives "5", while "5" and "10" give null, as does a missing name.
            fun single(name: String): String? = attrs
                .filter { it.getAttribute("name") == name }
                .map { it.textContent.trim() }
                .distinct()
                .singleOrNull()

            // Presence is read from the raw xml string, not from the tree parsed above.
            return SessionCapabilities(
                presenceEnabled = PresenceCapabilitySoap.parse(xml),
                messageLimits = MessageActionLimits(
                    MessageActionLimits.parseMinutes(single("carbonioWscMessageEditTimeLimit")),
                    MessageActionLimits.parseMinutes(single("carbonioWscMessageDeleteTimeLimit")),
                ),
            )
        }
    }
}
