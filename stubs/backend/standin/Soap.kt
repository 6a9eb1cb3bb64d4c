// Stand-in backend: the SOAP account API under /service/soap/<Request>.
package standin

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

object Soap {
    private const val NS = "urn:zimbraAccount"

    fun register() {
        StandIn.route("POST", "/service/soap/AuthRequest") { rq, _ -> auth(rq) }
        StandIn.route("POST", "/service/soap/GetInfoRequest") { rq, _ -> getInfo(rq) }
        StandIn.route("POST", "/service/soap/SearchUsersByFeatureRequest") { rq, _ -> searchUsers(rq) }
    }

    fun parse(xml: String): Element = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement

    fun first(root: Element, name: String): Element? = root.getElementsByTagNameNS("*", name).item(0) as? Element

    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun envelope(body: String, status: Int = 200) = Response(
        status,
        """<soap:Envelope xmlns:soap="http://www.w3.org/2003/05/soap-envelope"><soap:Body>$body</soap:Body></soap:Envelope>""",
        "application/soap+xml; charset=utf-8",
    )

    /**
     * Every fault carries soap:Sender as its code, with whatever status the caller passes (500 or
     * 401 here), while the SOAP 1.2 HTTP binding pairs a Sender fault with status 400.
     */
    fun fault(code: String, status: Int) = envelope(
        """<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>""" +
            """<soap:Reason><soap:Text>$code</soap:Text></soap:Reason>""" +
            """<soap:Detail><Error xmlns="urn:zimbra"><Code>$code</Code></Error></soap:Detail></soap:Fault>""",
        status,
    )

    /** A request without a valid session gets 401 with the auth-expired fault. */
    fun signedIn(rq: Request, block: (User) -> Response): Response =
        StandIn.state.userFor(rq)?.let(block) ?: fault("service.AUTH_EXPIRED", 401)

    private fun auth(rq: Request): Response {
        val root = parse(rq.text)
        val email = first(root, "account")?.textContent.orEmpty()
        val password = first(root, "password")?.textContent.orEmpty()
        val user = StandIn.state.userByEmail(email)?.takeIf { it.password == password }
            ?: return fault("account.AUTH_FAILED", 500)
        val token = StandIn.state.newToken(user)
        return envelope("""<AuthResponse xmlns="$NS"><authToken>$token</authToken><lifetime>172800000</lifetime></AuthResponse>""")
    }

    private fun getInfo(rq: Request): Response = signedIn(rq) { user ->
        envelope(
            """<GetInfoResponse xmlns="$NS"><id>${user.id}</id><name>${esc(user.email)}</name><attrs>""" +
                """<attr name="displayName">${esc(user.name)}</attr>""" +
                """<attr name="carbonioWscShowUsersPresence">TRUE</attr>""" +
                """<attr name="carbonioWscMessageEditTimeLimit">15m</attr>""" +
                """<attr name="carbonioWscMessageDeleteTimeLimit">15m</attr>""" +
                """</attrs></GetInfoResponse>""",
        )
    }

    /** Users whose name or email holds the query, a page of [State.directoryPageSize] from offset. */
    private fun searchUsers(rq: Request): Response = signedIn(rq) { _ ->
        val request = first(parse(rq.text), "SearchUsersByFeatureRequest")!!
        val query = request.getAttribute("name").trim()
        val offset = request.getAttribute("offset").toIntOrNull() ?: 0
        val matches = StandIn.state.users.filter { it.name.contains(query, ignoreCase = true) || it.email.contains(query, ignoreCase = true) }
        val page = matches.drop(offset).take(StandIn.state.directoryPageSize)
        val accounts = page.joinToString("") {
            """<account id="${it.id}" name="${esc(it.email)}"><a n="email">${esc(it.email)}</a><a n="displayName">${esc(it.name)}</a></account>"""
        }
        envelope("""<SearchUsersByFeatureResponse xmlns="$NS" more="${offset + page.size < matches.size}">$accounts</SearchUsersByFeatureResponse>""")
    }
}
