// Stand-in backend: the chats REST API under /services/chats (rooms, users, members, forwarding).
package standin

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** A room's permanent meeting; the page under /carbonio/focus-mode/meetings/<id> shows it. */
class Meeting(val id: String, val roomId: String, val name: String, var active: Boolean = false) {
    fun json(): JSONObject = JSONObject().put("id", id).put("roomId", roomId).put("name", name).put("active", active)
}

/** An uploaded file, posted into its room as an attachment message. */
class Attachment(val id: String, val roomId: String, val uploaderId: String, val name: String, val mimeType: String, val bytes: ByteArray)

object Chats {
    private const val BASE = "/services/chats"
    private const val API_VERSION = "1.6.1"
    private val attachments = mutableMapOf<String, Attachment>()
    private val meetings = linkedMapOf<String, Meeting>()

    fun register() {
        registerMeetings()
        registerAttachments()
        StandIn.route("GET", "$BASE/rooms") { rq, _ -> signedIn(rq) { me -> rooms(me) } }
        StandIn.route("POST", "$BASE/rooms") { rq, _ -> signedIn(rq) { me -> createRoom(me, JSONObject(rq.text)) } }
        StandIn.route("GET", "$BASE/users/([^/]+)") { rq, m ->
            signedIn(rq) {
                val user = StandIn.state.user(m.groupValues[1]) ?: return@signedIn notFound()
                Response(200, JSONObject().put("id", user.id).put("name", user.name).put("email", user.email).toString())
            }
        }
        StandIn.route("GET", "$BASE/rooms/([^/]+)/picture") { rq, m ->
            signedIn(rq) { me ->
                val room = memberRoom(m.groupValues[1], me.id) ?: return@signedIn notFound()
                room.picture?.let { Response(200, it, "image/png") } ?: notFound()
            }
        }
        StandIn.route("GET", "$BASE/rooms/([^/]+)/members") { rq, m ->
            signedIn(rq) { me ->
                val room = StandIn.state.room(m.groupValues[1]) ?: return@signedIn notFound()
                if (room.member(me.id) == null) return@signedIn Response(403, "{}")
                Response(200, members(room).toString())
            }
        }
        StandIn.route("POST", "$BASE/rooms/([^/]+)/members") { rq, m ->
            ownerAction(rq, m.groupValues[1], null) { room, _ ->
                val ids = JSONArray(rq.text).objects().map { it.getString("userId") }
                if (ids.any { StandIn.state.user(it) == null }) return@ownerAction Response(400, "{}")
                if (ids.any { room.member(it) != null }) return@ownerAction Response(409, "{}")
                synchronized(StandIn.state) { ids.forEach { room.members += Member(it) } }
                Response(200, members(room).toString())
            }
        }
        StandIn.route("DELETE", "$BASE/rooms/([^/]+)/members/([^/]+)") { rq, m ->
            ownerAction(rq, m.groupValues[1], m.groupValues[2]) { room, target ->
                synchronized(StandIn.state) { room.members.remove(target) }
                Response(204, "")
            }
        }
        StandIn.route("PUT", "$BASE/rooms/([^/]+)/members/([^/]+)/owner") { rq, m ->
            ownerAction(rq, m.groupValues[1], m.groupValues[2]) { _, target ->
                target.owner = true
                Response(204, "")
            }
        }
        StandIn.route("DELETE", "$BASE/rooms/([^/]+)/members/([^/]+)/owner") { rq, m ->
            ownerAction(rq, m.groupValues[1], m.groupValues[2]) { _, target ->
                target.owner = false
                Response(204, "")
            }
        }
        StandIn.route("POST", "$BASE/rooms/([^/]+)/forward") { rq, m ->
            signedIn(rq) { me ->
                val room = memberRoom(m.groupValues[1], me.id) ?: return@signedIn Response(403, "{}")
                for (item in JSONArray(rq.text).objects()) {
                    val original = item.getString("originalMessage")
                    val body = Regex("<body[^>]*>(.*?)</body>", RegexOption.DOT_MATCHES_ALL).find(original)?.groupValues?.get(1) ?: ""
                    Xmpp.postToRoom(
                        room, me.id, UUID.randomUUID().toString(),
                        """<body>$body</body><forwarded xmlns="urn:xmpp:forward:0">""" +
                            """<delay xmlns="urn:xmpp:delay" stamp="${Soap.esc(item.optString("originalMessageSentAt"))}"/>$original</forwarded>""",
                    )
                }
                Response(200, "{}")
            }
        }
    }

    private fun registerMeetings() {
        StandIn.route("GET", "$BASE/rooms/([^/]+)/meeting") { rq, m ->
            signedIn(rq) { me ->
                memberRoom(m.groupValues[1], me.id) ?: return@signedIn Response(403, "{}")
                synchronized(meetings) { meetings.values.firstOrNull { it.roomId == m.groupValues[1] } }
                    ?.let { Response(200, it.json().toString()) } ?: notFound()
            }
        }
        StandIn.route("POST", "$BASE/meetings") { rq, _ ->
            signedIn(rq) { me ->
                val body = JSONObject(rq.text)
                val room = memberRoom(body.optString("roomId"), me.id) ?: return@signedIn Response(403, "{}")
                val meeting = synchronized(meetings) {
                    meetings.values.firstOrNull { it.roomId == room.id }
                        ?: Meeting(UUID.randomUUID().toString(), room.id, body.optString("name")).also { meetings[it.id] = it }
                }
                Response(201, meeting.json().toString())
            }
        }
        StandIn.route("POST", "$BASE/meetings/([^/]+)/start") { rq, m ->
            signedIn(rq) { me ->
                val meeting = synchronized(meetings) { meetings[m.groupValues[1]] } ?: return@signedIn notFound()
                memberRoom(meeting.roomId, me.id) ?: return@signedIn Response(403, "{}")
                meeting.active = true
                Response(200, meeting.json().toString())
            }
        }
        StandIn.route("GET", "$BASE/meetings") { rq, _ ->
            signedIn(rq) { me ->
                val mine = synchronized(meetings) { meetings.values.filter { memberRoom(it.roomId, me.id) != null }.map { it.json() } }
                Response(200, JSONArray(mine).toString())
            }
        }
        StandIn.route("GET", "/carbonio/focus-mode/meetings/([^/]+)") { rq, m ->
            signedIn(rq) { me ->
                val meeting = synchronized(meetings) { meetings[m.groupValues[1]] }?.takeIf { memberRoom(it.roomId, me.id) != null }
                    ?: return@signedIn notFound()
                Response(200, "<html><body><h1>Meeting ${Soap.esc(meeting.name)}</h1><p>${Soap.esc(me.name)} joined.</p></body></html>", "text/html")
            }
        }
    }

    private fun registerAttachments() {
        StandIn.route("PUT", "$BASE/rooms/([^/]+)/attachments") { rq, m ->
            signedIn(rq) { me ->
                val parts = multipart(rq) ?: return@signedIn Response(400, "{}")
                val file = parts["file"] ?: return@signedIn Response(400, "{}")
                upload(me, m.groupValues[1], file.filename ?: "file", file.type ?: "application/octet-stream", file.bytes,
                    parts["messageId"]?.text, parts["description"]?.text, parts["replyId"]?.text, parts["area"]?.text)
            }
        }
        StandIn.route("POST", "$BASE/rooms/([^/]+)/attachments") { rq, m ->
            signedIn(rq) { me ->
                upload(me, m.groupValues[1], unicode(rq.header("fileName") ?: "file"), rq.header("mimeType") ?: "application/octet-stream",
                    rq.body, rq.header("messageId"), rq.header("description")?.let(::unicode), rq.header("replyId"), rq.header("area"))
            }
        }
        StandIn.route("GET", "$BASE/attachments/([^/]+)/download") { rq, m ->
            signedIn(rq) { me ->
                val a = readable(m.groupValues[1], me.id) ?: return@signedIn notFound()
                Response(200, a.bytes, a.mimeType)
            }
        }
        StandIn.route("GET", "$BASE/preview/image/([^/]+)/(\\d+)x(\\d+)/thumbnail/") { rq, m ->
            signedIn(rq) { me ->
                val a = readable(m.groupValues[1], me.id) ?: return@signedIn notFound()
                val image = ImageIO.read(a.bytes.inputStream()) ?: return@signedIn notFound()
                val scale = minOf(1.0, m.groupValues[2].toDouble() / image.width, m.groupValues[3].toDouble() / image.height)
                val w = maxOf(1, (image.width * scale).toInt())
                val h = maxOf(1, (image.height * scale).toInt())
                val thumb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                thumb.createGraphics().apply { drawImage(image, 0, 0, w, h, null); dispose() }
                Response(200, ByteArrayOutputStream().also { ImageIO.write(thumb, "png", it) }.toByteArray(), "image/png")
            }
        }
        StandIn.route("DELETE", "$BASE/attachments/([^/]+)") { rq, m ->
            signedIn(rq) { me ->
                val a = synchronized(attachments) { attachments[m.groupValues[1]] } ?: return@signedIn notFound()
                if (a.uploaderId != me.id) return@signedIn Response(403, "{}")
                synchronized(attachments) { attachments.remove(a.id) }
                Response(204, "")
            }
        }
    }

    private fun readable(id: String, userId: String): Attachment? =
        synchronized(attachments) { attachments[id] }?.takeIf { memberRoom(it.roomId, userId) != null }

    /** Stores the file and posts its attachmentAdded message, whose id is the upload's message id. */
    private fun upload(
        me: User, roomId: String, name: String, type: String, bytes: ByteArray,
        messageId: String?, description: String?, replyId: String?, area: String?,
    ): Response {
        val room = memberRoom(roomId, me.id) ?: return Response(403, "{}")
        val a = Attachment(UUID.randomUUID().toString(), room.id, me.id, name, type, bytes)
        synchronized(attachments) { attachments[a.id] = a }
        val fields = listOfNotNull(
            "operation" to "attachmentAdded", "attachment-id" to a.id, "filename" to name, "mime-type" to type,
            "size" to bytes.size.toString(), area?.let { "area" to it },
        ).joinToString("") { (k, v) -> "<$k>${Soap.esc(v)}</$k>" }
        val extra = (description?.let { "<body>${Soap.esc(it)}</body>" } ?: "") +
            """<x xmlns="urn:xmpp:muclight:0#configuration">$fields</x>""" +
            (replyId?.let { """<reply xmlns="urn:xmpp:reply:0" id="${Soap.esc(it)}"/>""" } ?: "")
        Xmpp.postToRoom(room, me.id, messageId ?: UUID.randomUUID().toString(), extra)
        return Response(200, JSONObject().put("id", a.id).toString().toByteArray(), "application/json", mapOf("X-WSC-API-VERSION" to API_VERSION))
    }

    /** The legacy upload's \\uXXXX-escaped headers. */
    private fun unicode(s: String) = Regex("\\\\u([0-9a-fA-F]{4})").replace(s) { it.groupValues[1].toInt(16).toChar().toString() }

    class Part(val filename: String?, val type: String?, val bytes: ByteArray) {
        val text get() = bytes.toString(Charsets.UTF_8)
    }

    /** The parts of a multipart/form-data body by name. */
    private fun multipart(rq: Request): Map<String, Part>? {
        val boundary = rq.header("content-type")?.substringAfter("boundary=", "")?.trim('"')?.ifEmpty { null } ?: return null
        val body = String(rq.body, Charsets.ISO_8859_1)
        return body.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { raw ->
            val part = raw.removePrefix("\r\n").removeSuffix("\r\n")
            val head = part.substringBefore("\r\n\r\n")
            val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
            val type = head.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
            name to Part(filename, type, part.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    fun notFound() = Response(404, """{"error":"not found"}""")

    fun signedIn(rq: Request, block: (User) -> Response): Response =
        StandIn.state.userFor(rq)?.let(block) ?: Response(401, """{"error":"unauthorized"}""")

    private fun memberRoom(roomId: String, userId: String): RoomData? =
        StandIn.state.room(roomId)?.takeIf { it.member(userId) != null }

    /** A member change: 404 for an unknown room or target, 403 unless the caller owns the room. */
    private fun ownerAction(rq: Request, roomId: String, targetId: String?, block: (RoomData, Member) -> Response) =
        signedIn(rq) { me ->
            val room = StandIn.state.room(roomId) ?: return@signedIn notFound()
            val caller = room.member(me.id) ?: return@signedIn Response(403, "{}")
            val target = if (targetId == null) caller else room.member(targetId) ?: return@signedIn notFound()
            if (!caller.owner) return@signedIn Response(403, "{}")
            block(room, target)
        }

    private fun members(room: RoomData) = JSONArray().apply {
        room.members.forEach { put(JSONObject().put("userId", it.userId).put("owner", it.owner)) }
    }

    fun roomJson(room: RoomData): JSONObject = JSONObject()
        .put("id", room.id)
        .put("type", room.type)
        .put("updatedAt", room.updatedAt)
        .put("members", members(room))
        .apply {
            room.name?.let { put("name", it) }
            room.description?.let { put("description", it) }
        }

    private fun rooms(me: User): Response =
        Response(200, JSONArray().apply { StandIn.state.roomsOf(me.id).forEach { put(roomJson(it)) } }.toString())

    private fun createRoom(me: User, body: JSONObject): Response {
        val state = StandIn.state
        val type = body.optString("type")
        val others = body.optJSONArray("members")?.objects()?.map { it.getString("userId") }.orEmpty()
            .filter { it != me.id }.distinct()
        if (others.isEmpty() || others.any { state.user(it) == null }) return Response(400, "{}")
        val room = synchronized(state) {
            when (type) {
                "one_to_one" -> {
                    if (others.size != 1) return Response(400, "{}")
                    if (state.contactsOf(me.id).contains(others[0])) return Response(409, "{}")
                    RoomData(UUID.randomUUID().toString(), type, null, null, mutableListOf(Member(me.id, true), Member(others[0], true)))
                }
                "group" -> {
                    val name = body.optString("name").trim().ifEmpty { return Response(400, "{}") }
                    RoomData(UUID.randomUUID().toString(), type, name, body.optString("description").ifEmpty { null },
                        (listOf(Member(me.id, true)) + others.map { Member(it) }).toMutableList())
                }
                else -> return Response(400, "{}")
            }.also { state.addRoom(it) }
        }
        if (type == "one_to_one") Xmpp.rosterAdded(me.id, others[0])
        return Response(201, roomJson(room).toString())
    }

    /** A plain square in [color] (#RRGGBB), the seeded rooms' picture. */
    fun picture(color: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = color.removePrefix("#").toInt(16)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
