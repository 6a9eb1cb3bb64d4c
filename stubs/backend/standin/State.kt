// Stand-in backend: the in-memory state every part of it shares.
package standin

import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class User(val id: String, val email: String, val name: String, val password: String)

class Member(val userId: String, var owner: Boolean = false)

class RoomData(
    val id: String,
    val type: String,
    var name: String?,
    var description: String?,
    val members: MutableList<Member>,
    var updatedAt: String = Instant.now().toString(),
) {
    var picture: ByteArray? = null
    fun member(userId: String): Member? = members.firstOrNull { it.userId == userId }
}

class State(
    val server: String,
    val xmppDomain: String,
    val gateway: String,
    val tenant: String,
    val users: List<User>,
    val directoryPageSize: Int,
) {
    val rooms = linkedMapOf<String, RoomData>()
    private val tokens = mutableMapOf<String, String>()

    fun userByEmail(email: String): User? = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    fun user(id: String): User? = users.firstOrNull { it.id == id }

    @Synchronized
    fun newToken(user: User): String = UUID.randomUUID().toString().also { tokens[it] = user.id }

    /** The signed-in user of a request's auth cookie, or null for a missing or unknown token. */
    @Synchronized
    fun userFor(request: Request): User? = request.cookie("ZM_AUTH_TOKEN")?.let { tokens[it] }?.let(::user)

    @Synchronized
    fun userForToken(token: String): User? = tokens[token]?.let(::user)

    @Synchronized
    fun roomsOf(userId: String): List<RoomData> = rooms.values.filter { it.member(userId) != null }

    @Synchronized
    fun room(id: String): RoomData? = rooms[id]

    @Synchronized
    fun addRoom(room: RoomData) {
        rooms[room.id] = room
    }

    /** Users who share a direct room with [userId]: their roster, with subscription both. */
    @Synchronized
    fun contactsOf(userId: String): List<String> = rooms.values
        .filter { it.type == "one_to_one" && it.member(userId) != null }
        .flatMap { r -> r.members.map { it.userId } }
        .filter { it != userId }
        .distinct()

    fun userJid(userId: String) = "$userId@$xmppDomain"
    fun roomJid(roomId: String) = "$roomId@muclight.$xmppDomain"

    companion object {
        fun load(file: File): State {
            val root = JSONObject(file.readText())
            val users = root.getJSONArray("users").objects().map {
                User(it.getString("id"), it.getString("email"), it.getString("name"), it.getString("password"))
            }
            val state = State(
                root.getString("server"), root.getString("xmppDomain"), root.getString("gateway"),
                root.getString("tenant"), users, root.optInt("directoryPageSize", 20),
            )
            root.optJSONArray("rooms")?.objects()?.forEach { r ->
                val members = r.getJSONArray("members").objects()
                    .map { Member(it.getString("userId"), it.optBoolean("owner")) }.toMutableList()
                val room = RoomData(r.getString("id"), r.getString("type"), r.optString("name", "").ifEmpty { null },
                    r.optString("description", "").ifEmpty { null }, members)
                r.optString("picture", "").takeIf { it.isNotEmpty() }?.let { room.picture = Chats.picture(it) }
                state.addRoom(room)
            }
            return state
        }
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
