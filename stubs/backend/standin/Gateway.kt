// Stand-in backend: the discovery registry and the push gateway.
package standin

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A voice call between the caller and the callee of a direct room. Times in epoch seconds. */
class Call(val id: String, val roomId: String, val callerId: String, val calleeId: String, val createdAt: Long) {
    var status = "ringing"
    val expiresAt = createdAt + RING_SECONDS
    var startedAt = 0L
    var endedAt = 0L
    /** Media access tokens handed out by join, and who holds each. */
    val mediaTokens = mutableMapOf<String, String>()
    val inMedia = mutableSetOf<String>()

    fun json(viewer: String): JSONObject = JSONObject()
        .put("call_id", id).put("room_id", roomId).put("status", status)
        .put("direction", if (viewer == callerId) "outgoing" else "incoming")
        .put("peer_user_id", if (viewer == callerId) calleeId else callerId)
        .put("expires_at", expiresAt).put("created_at", createdAt).put("started_at", startedAt).put("ended_at", endedAt)

    companion object {
        const val RING_SECONDS = 45L
    }
}

/** A device registered for pushes: its owner and FCM token. */
class Device(val id: String, val userId: String, val pushToken: String)

object Gateway {
    private val calls = linkedMapOf<String, Call>()
    private val devices = linkedMapOf<String, Device>()
    /** Push event id → the room and the device it was sent for. */
    private val events = mutableMapOf<String, Pair<String, String>>()
    /** Telemetry records per user, by receipt_id (stages) and record_id (connections), so resends count once. */
    private val telemetry = mutableMapOf<String, Pair<MutableMap<String, JSONObject>, MutableMap<String, JSONObject>>>()
    /** Telemetry batches larger than this many bytes are refused with 413. */
    const val TELEMETRY_MAX_BYTES = 6_000
    /** The pushes handed to FCM, kept per push token until the device's FCM client fetches them. */
    private val outbox = mutableMapOf<String, MutableList<JSONObject>>()

    fun register() {
        StandIn.route("GET", "/v1/discovery") { rq, _ -> discovery(rq) }
        StandIn.route("POST", "/devices/register") { rq, _ ->
            Chats.signedIn(rq) { me ->
                val body = JSONObject(rq.text)
                val id = body.optString("device_id")
                val token = body.optString("push_token")
                if (id.isEmpty() || token.isEmpty()) return@signedIn Response(400, "{}")
                // A push token belongs to one device registration: a new one replaces the old.
                synchronized(this) {
                    devices.values.removeIf { it.pushToken == token }
                    devices[id] = Device(id, me.id, token)
                }
                Response(200, """{"ok":true}""")
            }
        }
        StandIn.route("POST", "/devices/unregister") { rq, _ ->
            Chats.signedIn(rq) { me ->
                val id = JSONObject(rq.text).optString("device_id")
                synchronized(this) { if (devices[id]?.userId == me.id) devices.remove(id) }
                Response(200, """{"ok":true}""")
            }
        }
        StandIn.route("GET", "/devices/events/([^/]+)/room") { rq, m ->
            Chats.signedIn(rq) { me ->
                synchronized(this) {
                    val device = devices[rq.query["device_id"]]?.takeIf { it.userId == me.id }
                        ?: return@signedIn Response(403, """{"ok":false,"code":"device_not_active"}""")
                    val (roomId, deviceId) = events[m.groupValues[1]]?.takeIf { it.second == device.id }
                        ?: return@signedIn Response(404, """{"ok":false,"code":"not_found"}""")
                    Response(200, JSONObject().put("ok", true).put("room_id", roomId).put("device_id", deviceId).toString())
                }
            }
        }
        StandIn.route("POST", "/devices/telemetry") { rq, _ ->
            Chats.signedIn(rq) { me ->
                if (rq.text.toByteArray().size > TELEMETRY_MAX_BYTES) return@signedIn Response(413, "{}")
                val body = try { JSONObject(rq.text) } catch (_: Exception) { return@signedIn Response(400, "{}") }
                synchronized(this) {
                    val (stages, connections) = telemetry.getOrPut(me.id) { mutableMapOf<String, JSONObject>() to mutableMapOf() }
                    body.getJSONArray("stages").objects().forEach { stages[it.getString("receipt_id")] = it }
                    body.getJSONArray("connections").objects().forEach { connections[it.getString("record_id")] = it }
                }
                Response(200, """{"ok":true}""")
            }
        }
        StandIn.route("GET", "/standin/messages/([^/]+)") { _, m ->
            Response(200, JSONArray(synchronized(this) { outbox.remove(m.groupValues[1]).orEmpty() }).toString())
        }
        Xmpp.onRoomMessage = { room, senderId, _ ->
            for (member in room.members.filter { it.userId != senderId }) {
                push(member.userId) { device ->
                    val event = UUID.randomUUID().toString()
                    events[event] = room.id to device.id
                    JSONObject().put("type", "new_message").put("event_id", event)
                }
            }
        }
        StandIn.route("POST", "/calls") { rq, _ -> Chats.signedIn(rq) { me -> startCall(me, JSONObject(rq.text)) } }
        StandIn.route("GET", "/calls/pending") { rq, _ ->
            Chats.signedIn(rq) { me ->
                synchronized(this) { calls.values.onEach(::expire).lastOrNull { it.calleeId == me.id && it.status == "ringing" } }
                    ?.let { Response(200, it.json(me.id).toString()) } ?: Response(204, "")
            }
        }
        StandIn.route("GET", "/calls") { rq, _ ->
            Chats.signedIn(rq) { me ->
                if (StandIn.state.room(rq.query["room_id"].orEmpty())?.member(me.id) == null) return@signedIn Response(403, "{}")
                val list = synchronized(this) { calls.values.filter { it.roomId == rq.query["room_id"] }.onEach(::expire).map { it.json(me.id) } }
                Response(200, JSONArray(list).toString())
            }
        }
        StandIn.route("GET", "/calls/([^/]+)") { rq, m -> callAction(rq, m.groupValues[1]) { call, me -> Response(200, call.json(me).toString()) } }
        StandIn.route("POST", "/calls/([^/]+)/(accept|decline|end|join)") { rq, m ->
            callAction(rq, m.groupValues[1]) { call, me -> changeCall(call, me, m.groupValues[2]) }
        }
        StandIn.route("POST", "/media/([^/]+)/(join|leave)") { rq, m ->
            synchronized(this) {
                val call = calls[m.groupValues[1]] ?: return@route Chats.notFound()
                val user = call.mediaTokens[rq.text.trim()] ?: return@route Response(403, "{}")
                if (m.groupValues[2] == "join") call.inMedia += user else call.inMedia -= user
                Response(200, JSONObject().put("participants", JSONArray(call.inMedia.toList())).toString())
            }
        }
    }

    private fun now() = Instant.now().epochSecond

    /** A call still ringing past its expiry is missed; the callee's ringing stops. */
    private fun expire(call: Call) {
        if (call.status == "ringing" && now() >= call.expiresAt) {
            call.status = "missed"
            call.endedAt = now()
            onCallCancelled(call)
        }
    }

    private fun startCall(me: User, body: JSONObject): Response {
        val room = StandIn.state.room(body.optString("room_id")) ?: return Chats.notFound()
        val peer = body.optString("peer_user_id")
        if (room.type != "one_to_one" || room.member(me.id) == null || room.member(peer) == null || peer == me.id) {
            return Response(403, "{}")
        }
        val call = Call(UUID.randomUUID().toString(), room.id, me.id, peer, now())
        synchronized(this) { calls[call.id] = call }
        onIncomingCall(call)
        return Response(201, call.json(me.id).toString())
    }

    private fun callAction(rq: Request, id: String, block: (Call, String) -> Response) = Chats.signedIn(rq) { me ->
        synchronized(this) {
            val call = calls[id]?.takeIf { me.id == it.callerId || me.id == it.calleeId } ?: return@signedIn Chats.notFound()
            expire(call)
            block(call, me.id)
        }
    }

    private fun changeCall(call: Call, me: String, action: String): Response {
        val callee = me == call.calleeId
        when {
            action == "accept" && callee && call.status == "ringing" -> {
                call.status = "accepted"
                call.startedAt = now()
            }
            action == "decline" && callee && call.status == "ringing" -> {
                call.status = "declined"
                call.endedAt = now()
            }
            action == "end" && call.status == "ringing" && !callee -> {
                call.status = "cancelled"
                call.endedAt = now()
                onCallCancelled(call)
            }
            action == "end" && call.status == "accepted" -> {
                call.status = "ended"
                call.endedAt = now()
            }
            action == "join" && call.status == "accepted" -> {
                val token = UUID.randomUUID().toString()
                call.mediaTokens[token] = me
                return Response(200, JSONObject().put("url", "${StandIn.state.gateway}/media/${call.id}").put("token", token).toString())
            }
            else -> return Response(409, call.json(me).toString())
        }
        return Response(200, call.json(me).toString())
    }

    /** The telemetry records kept for [userId], as {"stages": [...], "connections": [...]}. */
    @Synchronized
    fun telemetryOf(userId: String): String = telemetry[userId].let {
        JSONObject().put("stages", JSONArray(it?.first?.values.orEmpty())).put("connections", JSONArray(it?.second?.values.orEmpty())).toString()
    }

    /** The callee is rung through its devices' pushes. */
    private fun onIncomingCall(call: Call) = push(call.calleeId) { JSONObject().put("type", "incoming_call").put("call_id", call.id) }

    private fun onCallCancelled(call: Call) = push(call.calleeId) { JSONObject().put("type", "call_cancelled").put("call_id", call.id) }

    /** Sends a push to each device of [userId] registered here and enabled for push over XMPP. */
    private fun push(userId: String, data: (Device) -> JSONObject) = synchronized(this) {
        val enabled = synchronized(Xmpp) { Xmpp.pushNodes[userId].orEmpty().toSet() }
        devices.values.filter { it.userId == userId && it.id in enabled }
            .forEach { outbox.getOrPut(it.pushToken) { mutableListOf() } += data(it) }
    }

    private fun discovery(rq: Request): Response {
        val s = StandIn.state
        val origin = "https://${s.server}"
        if (rq.query["server"] != origin) return Response(404, """{"error":"unknown server"}""")
        val config = JSONObject()
            .put("gateway_url", s.gateway)
            .put("push_enabled", true)
            .put("voice_enabled", true)
            .put("xmpp_domain", s.xmppDomain)
            .put("push_service_jid", "push.${s.xmppDomain}")
        val body = JSONObject().put("schema_version", 1).put("carbonio_origin", origin)
            .put("tenant_id", s.tenant).put("config", config)
        return Response(200, body.toString())
    }
}
