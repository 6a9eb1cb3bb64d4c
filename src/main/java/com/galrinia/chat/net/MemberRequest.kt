package com.galrinia.chat.net

/**
 * A prepared member-management request: an HTTP `method`, its server [path] and an
 * optional JSON body. A null [jsonBody] means no body (the no-body DELETE/PUT actions).
 */
data class MemberRequest(
    val method: String,
    val path: String,
    val jsonBody: String? = null,
) {
    /** Absolute https URL for this request against a host (`host[:port]`). */
    fun url(serverDomain: String): String = "https://$serverDomain$path"
}
