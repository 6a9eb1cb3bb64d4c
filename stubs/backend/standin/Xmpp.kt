// Stand-in backend: XMPP over WebSocket (RFC 7395). SASL PLAIN with user id and auth token, resource
// binding, roster of direct-room peers, presence, MUC Light room messages with stanza ids, a MAM
// archive per room, XEP-0357 push enable/disable and CSI.
package standin

import java.io.StringReader
import java.io.StringWriter
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** One archived room message: its archive id, time and stanza (from = room/sender). */
class Archived(val id: String, val stamp: Instant, val sender: String, val body: String, val xml: String)

object Xmpp {
    val sessions = CopyOnWriteArrayList<XmppSession>()
    private val archives = mutableMapOf<String, MutableList<Archived>>()
    /** userId → push nodes (device ids) enabled over XEP-0357. */
    val pushNodes = mutableMapOf<String, MutableSet<String>>()

    fun online(userId: String) = sessions.filter { it.userId == userId && it.bound }

    @Synchronized
    fun archive(roomId: String): MutableList<Archived> = archives.getOrPut(roomId) { mutableListOf() }

    /**
     * Posts a room message from [senderId]: archives it under a new stanza id and hands it to every
     * member's resources, the sender's included. [extra] is the stanza's inner XML.
     */
    fun postToRoom(room: RoomData, senderId: String, id: String, extra: String): Archived {
        val roomJid = StandIn.state.roomJid(room.id)
        val archiveId = UUID.randomUUID().toString()
        val body = Regex("<body[^>]*>(.*?)</body>", RegexOption.DOT_MATCHES_ALL).find(extra)?.groupValues?.get(1) ?: ""
        val xml = """<message xmlns="jabber:client" from="$roomJid/${StandIn.state.userJid(senderId)}" type="groupchat" id="${Soap.esc(id)}">""" +
            """$extra<stanza-id xmlns="urn:xmpp:sid:0" id="$archiveId" by="$roomJid"/></message>"""
        val entry = Archived(archiveId, Instant.now(), senderId, unescape(body), xml)
        synchronized(this) {
            archive(room.id) += entry
            room.updatedAt = entry.stamp.toString()
        }
        for (member in room.members.toList()) {
            online(member.userId).forEach { it.send(xml.replaceFirst("<message ", """<message to="${it.fullJid}" """)) }
        }
        onRoomMessage(room, senderId, entry)
        return entry
    }

    /** A new direct room makes its two members contacts: a roster push, then their presences. */
    fun rosterAdded(a: String, b: String) {
        val state = StandIn.state
        for ((me, peer) in listOf(a to b, b to a)) {
            val name = Soap.esc(state.user(peer)?.name ?: peer)
            online(me).forEach {
                it.send("""<iq xmlns="jabber:client" type="set" id="${UUID.randomUUID()}" to="${it.fullJid}"><query xmlns="jabber:iq:roster">""" +
                    """<item jid="${state.userJid(peer)}" subscription="both" name="$name"/></query></iq>""")
            }
            online(peer).filter { it.available }.forEach { p -> online(me).forEach { it.send("""<presence xmlns="jabber:client" from="${p.fullJid}" to="${it.fullJid}"/>""") } }
        }
    }

    /** Called for every room message; the push gateway hooks in here. */
    @Volatile var onRoomMessage: (RoomData, String, Archived) -> Unit = { _, _, _ -> }

    fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    fun parse(xml: String): Element = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement

    fun serialize(e: Element): String = StringWriter().also {
        TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
            .transform(DOMSource(e), StreamResult(it))
    }.toString()

    fun children(e: Element): List<Element> = (0 until e.childNodes.length).mapNotNull { e.childNodes.item(it) as? Element }
    fun child(e: Element, name: String): Element? = children(e).firstOrNull { it.localName == name }
}

class XmppSession(private val socket: WebSocket) {
    private val state = StandIn.state
    private val domain = state.xmppDomain
    @Volatile var userId: String? = null
    @Volatile var resource: String? = null
    @Volatile var bound = false
    @Volatile var available = false
    val fullJid get() = "${state.userJid(userId!!)}/$resource"

    fun send(xml: String) = try {
        socket.send(xml)
    } catch (_: Exception) {
    }

    fun run() {
        try {
            while (true) {
                val text = socket.read() ?: break
                if (text.isBlank()) continue
                val e = Xmpp.parse(text)
                when (e.localName) {
                    "open" -> open()
                    // The peer's WebSocket close frame follows; read() returns null on it.
                    "close" -> send("""<close xmlns="urn:ietf:params:xml:ns:xmpp-framing"/>""")
                    "auth" -> auth(e)
                    "iq" -> iq(e)
                    "presence" -> presence(e)
                    "message" -> message(e)
                    else -> Unit // CSI active/inactive and other nonzas are accepted silently.
                }
            }
        } catch (_: Exception) {
        } finally {
            Xmpp.sessions.remove(this)
            if (available) broadcastPresence("""type="unavailable"""")
        }
    }

    private fun open() {
        send("""<open xmlns="urn:ietf:params:xml:ns:xmpp-framing" from="$domain" id="${UUID.randomUUID()}" version="1.0" xml:lang="en"/>""")
        val features = if (userId == null) {
            """<mechanisms xmlns="urn:ietf:params:xml:ns:xmpp-sasl"><mechanism>PLAIN</mechanism></mechanisms>"""
        } else {
            """<bind xmlns="urn:ietf:params:xml:ns:xmpp-bind"/><csi xmlns="urn:xmpp:csi:0"/>"""
        }
        send("""<stream:features xmlns:stream="http://etherx.jabber.org/streams">$features</stream:features>""")
    }

    private fun auth(e: Element) {
        val parts = String(Base64.getDecoder().decode(e.textContent.trim()), Charsets.UTF_8).split('\u0000')
        val user = parts.getOrNull(1)?.substringBefore('@')
        val ok = user != null && state.userForToken(parts.getOrNull(2).orEmpty())?.id == user
        if (ok) {
            userId = user
            send("""<success xmlns="urn:ietf:params:xml:ns:xmpp-sasl"/>""")
        } else {
            send("""<failure xmlns="urn:ietf:params:xml:ns:xmpp-sasl"><not-authorized/></failure>""")
        }
    }

    private fun result(iq: Element, payload: String = "") =
        send("""<iq xmlns="jabber:client" type="result" id="${Soap.esc(iq.getAttribute("id"))}"${fromAttr(iq)}>$payload</iq>""")

    private fun fromAttr(iq: Element) = iq.getAttribute("to").takeIf { it.isNotEmpty() }?.let { """ from="${Soap.esc(it)}"""" } ?: ""

    private fun error(iq: Element, condition: String, type: String = "cancel") = send(
        """<iq xmlns="jabber:client" type="error" id="${Soap.esc(iq.getAttribute("id"))}"${fromAttr(iq)}>""" +
            """<error type="$type"><$condition xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"/></error></iq>""",
    )

    private fun iq(iq: Element) {
        val payload = Xmpp.children(iq).firstOrNull()
        val me = userId ?: return error(iq, "not-authorized", "auth")
        when (payload?.namespaceURI) {
            "urn:ietf:params:xml:ns:xmpp-bind" -> {
                resource = Xmpp.child(payload, "resource")?.textContent?.trim()?.ifEmpty { null } ?: UUID.randomUUID().toString()
                // The older session with the same resource gets a conflict stream error but stays
                // open and stays in sessions, while RFC 6120 closes a stream after any stream
                // error.
                Xmpp.sessions.filter { it.userId == me && it.resource == resource && it !== this }.forEach {
                    it.send("""<stream:error xmlns:stream="http://etherx.jabber.org/streams"><conflict xmlns="urn:ietf:params:xml:ns:xmpp-streams"/></stream:error>""")
                }
                bound = true
                Xmpp.sessions += this
                result(iq, """<bind xmlns="urn:ietf:params:xml:ns:xmpp-bind"><jid>$fullJid</jid></bind>""")
            }
            "urn:ietf:params:xml:ns:xmpp-session", "urn:xmpp:ping" -> result(iq)
            "jabber:iq:roster" -> if (iq.getAttribute("type") == "get") {
                val items = state.contactsOf(me).joinToString("") { peer ->
                    """<item jid="${state.userJid(peer)}" subscription="both" name="${Soap.esc(state.user(peer)?.name ?: peer)}"/>"""
                }
                result(iq, """<query xmlns="jabber:iq:roster">$items</query>""")
            } else {
                // Roster sets from the client get not-allowed, while RFC 6121 lets a client add,
                // change and remove roster items.
                error(iq, "not-allowed")
            }
            "http://jabber.org/protocol/disco#info" -> {
                val to = iq.getAttribute("to")
                val features = when {
                    to.contains("@muclight.") -> """<identity category="conference" type="text"/><feature var="urn:xmpp:mam:2"/>"""
                    to.isEmpty() || to == domain -> """<identity category="server" type="im"/><feature var="urn:xmpp:push:0"/><feature var="urn:xmpp:csi:0"/>"""
                    else -> ""
                }
                result(iq, """<query xmlns="http://jabber.org/protocol/disco#info">$features<feature var="http://jabber.org/protocol/disco#info"/></query>""")
            }
            "urn:xmpp:push:0" -> {
                val node = payload.getAttribute("node")
                synchronized(Xmpp) {
                    val nodes = Xmpp.pushNodes.getOrPut(me) { mutableSetOf() }
                    // The jid attribute of enable is ignored, and a disable without a node
                    // attribute removes only an empty node name, while XEP-0357 disables every
                    // node for that jid.
                    if (payload.localName == "enable") nodes += node else nodes -= node
                }
                result(iq)
            }
            "urn:xmpp:mam:2" -> mam(iq, payload, me)
            else -> if (iq.getAttribute("type") == "get" || iq.getAttribute("type") == "set") error(iq, "service-unavailable")
        }
    }

    private fun mam(iq: Element, query: Element, me: String) {
        val roomId = iq.getAttribute("to").substringBefore('@')
        val room = state.room(roomId)?.takeIf { iq.getAttribute("to") == state.roomJid(roomId) }
        if (room?.member(me) == null) return error(iq, "forbidden", "auth")
        // Only the ids and full-text-search fields are used, so the start, end and with filters of
        // XEP-0313 have no effect here.
        val fields = query.getElementsByTagNameNS("jabber:x:data", "field").let { list ->
            (0 until list.length).associate { i ->
                val f = list.item(i) as Element
                f.getAttribute("var") to (f.getElementsByTagNameNS("*", "value").item(0)?.textContent ?: "")
            }
        }
        val set = Xmpp.child(query, "set")
        val max = set?.let { Xmpp.child(it, "max") }?.textContent?.trim()?.toIntOrNull() ?: 50
        // Only before is read from the RSM set and after is ignored, while XEP-0059 paging can
        // also page forward from an after id.
        val before = set?.let { Xmpp.child(it, "before") }?.textContent?.trim().orEmpty()
        var items: List<Archived> = synchronized(Xmpp) { Xmpp.archive(roomId).toList() }
        fields["ids"]?.takeIf { it.isNotEmpty() }?.let { id -> items = items.filter { it.id == id } }
        fields["full-text-search"]?.takeIf { it.isNotEmpty() }?.let { q -> items = items.filter { it.body.contains(q, ignoreCase = true) } }
        if (before.isNotEmpty()) items = items.takeWhile { it.id != before }
        val page = items.takeLast(max)
        val queryId = query.getAttribute("queryid")
        val roomJid = state.roomJid(roomId)
        for (a in page) {
            send(
                """<message xmlns="jabber:client" to="$fullJid" from="$roomJid"><result xmlns="urn:xmpp:mam:2" queryid="${Soap.esc(queryId)}" id="${a.id}">""" +
                    """<forwarded xmlns="urn:xmpp:forward:0"><delay xmlns="urn:xmpp:delay" stamp="${a.stamp}"/>${a.xml}</forwarded></result></message>""",
            )
        }
        val rsm = if (page.isEmpty()) """<count>0</count>""" else
            """<first index="${items.size - page.size}">${page.first().id}</first><last>${page.last().id}</last><count>${items.size}</count>"""
        result(iq, """<fin xmlns="urn:xmpp:mam:2" complete="${page.size == items.size}"><set xmlns="http://jabber.org/protocol/rsm">$rsm</set></fin>""")
    }

    private fun presence(e: Element) {
        // Directed presence (one with a to attribute) and subscription types are dropped without a
        // reply, while RFC 6121 routes directed presence to its target and handles subscription
        // requests.
        if (!bound || e.getAttribute("to").isNotEmpty()) return
        val type = e.getAttribute("type")
        if (type.isEmpty()) {
            val first = !available
            available = true
            broadcastPresence("")
            if (first) {
                for (peer in state.contactsOf(userId!!)) {
                    Xmpp.online(peer).filter { it.available }.forEach { send("""<presence xmlns="jabber:client" from="${it.fullJid}" to="$fullJid"/>""") }
                }
            }
        } else if (type == "unavailable") {
            available = false
            broadcastPresence("""type="unavailable"""")
        }
    }

    private fun broadcastPresence(attrs: String) {
        val me = userId ?: return
        if (resource == null) return
        for (peer in state.contactsOf(me)) {
            Xmpp.online(peer).forEach { it.send("""<presence xmlns="jabber:client" from="$fullJid" to="${it.fullJid}" $attrs/>""") }
        }
    }

    private fun message(e: Element) {
        val me = userId ?: return
        val to = e.getAttribute("to")
        val id = e.getAttribute("id").ifEmpty { UUID.randomUUID().toString() }
        val room = state.room(to.substringBefore('@'))?.takeIf { to == state.roomJid(it.id) }
        if (e.getAttribute("type") != "groupchat" || room?.member(me) == null) {
            send(
                """<message xmlns="jabber:client" type="error" id="${Soap.esc(id)}" from="${Soap.esc(to)}">""" +
                    """<error type="cancel"><forbidden xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"/></error></message>""",
            )
            return
        }
        val inner = Xmpp.children(e).filter { it.localName != "stanza-id" }.joinToString("") { Xmpp.serialize(it) }
        Xmpp.postToRoom(room, me, id, inner)
    }
}
