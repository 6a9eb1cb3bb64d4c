package com.galrinia.chat.ui

import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.CreateRoomResult
import com.galrinia.chat.net.DirectoryUser
import com.galrinia.chat.net.Room
import com.galrinia.chat.net.RoomCreation
import org.json.JSONObject

/**
 * Create-or-open policy for direct rooms and groups, built on the injected
 * room-loading and room-creation functions.
 *
 * At most one attempt runs at a time. If a direct room with the peer already
 * exists in the loaded room list, it is opened and nothing is created.
 */
class ConversationCreator(
    private val myUserId: String?,
    private val loadRooms: suspend () -> ApiResult<List<Room>>,
    private val createRoom: suspend (JSONObject) -> CreateRoomResult,
) {
    sealed class Outcome {
        data class Opened(val room: Room) : Outcome()
        data class Failed(val reason: Reason) : Outcome()
        data object Busy : Outcome()
        data object SessionExpired : Outcome()
    }

    enum class Reason { INVALID, FORBIDDEN, CONFLICT, NETWORK }

    var rooms: List<Room>? = null
        private set

    var busy = false
        private set

    suspend fun refreshRooms(): ApiResult<List<Room>> {
        val r = loadRooms()
        // A failed load leaves the previously loaded list in place.
        if (r is ApiResult.Ok) rooms = r.data
        return r
    }

    suspend fun openDirect(user: DirectoryUser): Outcome = exclusive {
        // The cached list is reused; the rooms are loaded only while none has loaded yet.
        val existing = rooms ?: when (val loaded = refreshRooms()) {
            is ApiResult.Ok -> loaded.data
            ApiResult.Unauthorized -> return@exclusive Outcome.SessionExpired
            is ApiResult.NetworkError -> return@exclusive Outcome.Failed(Reason.NETWORK)
        }
        RoomCreation.findDirectRoom(existing, myUserId, user.userId)?.let {
            return@exclusive Outcome.Opened(it)
        }
        when (val r = createRoom(RoomCreation.directBody(user.userId))) {
            is CreateRoomResult.Ok -> openCreated(r.room)
            // On a conflict, re-read the list and open a matching direct room
            // if one is there; otherwise report the conflict.
            CreateRoomResult.Conflict -> when (val loaded = refreshRooms()) {
                is ApiResult.Ok -> RoomCreation.findDirectRoom(
                    loaded.data, myUserId, user.userId,
                )?.let { Outcome.Opened(it) } ?: Outcome.Failed(Reason.CONFLICT)
                ApiResult.Unauthorized -> Outcome.SessionExpired
                is ApiResult.NetworkError -> Outcome.Failed(Reason.CONFLICT)
            }
            else -> failure(r)
        }
    }

    suspend fun createGroup(
        name: String,
        description: String,
        members: List<DirectoryUser>,
    ): Outcome = exclusive {
        // Duplicates and the current user are removed before counting, so validation sees only the
        // other invitees.
        val invite = members.distinctBy { it.userId }
            .filter { it.userId != myUserId }
            .map { it.userId }
        if (RoomCreation.validateGroup(name, description, invite.size) != null) {
            return@exclusive Outcome.Failed(Reason.INVALID)
        }
        when (val r = createRoom(RoomCreation.groupBody(name, description, invite))) {
            is CreateRoomResult.Ok -> openCreated(r.room)
            else -> failure(r)
        }
    }

    // Re-reads the list and opens the listed copy of the created room,
    // falling back to the room from the creation response.
    private suspend fun openCreated(room: Room): Outcome =
        when (val r = refreshRooms()) {
            is ApiResult.Ok ->
                Outcome.Opened(r.data.firstOrNull { it.id == room.id } ?: room)
            ApiResult.Unauthorized -> Outcome.SessionExpired
            is ApiResult.NetworkError -> Outcome.Opened(room)
        }

    // Maps a non-success creation result to an outcome; the direct path
    // handles Conflict itself before falling back here.
    private fun failure(r: CreateRoomResult): Outcome = when (r) {
        CreateRoomResult.Unauthorized -> Outcome.SessionExpired
        CreateRoomResult.BadRequest -> Outcome.Failed(Reason.INVALID)
        CreateRoomResult.Forbidden -> Outcome.Failed(Reason.FORBIDDEN)
        CreateRoomResult.Conflict -> Outcome.Failed(Reason.CONFLICT)
        is CreateRoomResult.Error, is CreateRoomResult.Ok -> Outcome.Failed(Reason.NETWORK)
    }

    /**
     * Busy is checked and set with no suspension point in between, so an overlapping call gets
     * Busy instead of starting a second attempt.
     */
    private suspend fun exclusive(block: suspend () -> Outcome): Outcome =
        if (busy) Outcome.Busy else {
            busy = true
            try {
                block()
            } finally {
                busy = false
            }
        }
}

/**
 * Appends a search page to the current results, dropping users whose ids are
 * already present so overlapping pages cannot create duplicate rows.
 */
fun appendSearchPage(current: List<DirectoryUser>, page: List<DirectoryUser>): List<DirectoryUser> {
    val seen = current.mapTo(HashSet()) { it.userId }
    // seen.add returns false for an id already present, so duplicates inside the page are dropped
    // as well and the first one is kept. For example, current ids [a, b] and page [b, c, c] append
    // only [c].
    val news = page.filter { seen.add(it.userId) }
    return current + news
}
