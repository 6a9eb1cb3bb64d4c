/*
 * Validates group fields and builds the JSON request bodies for creating a one-to-one or group
 * conversation, and finds an existing one-to-one room in a list. validateGroup is meant to run
 * before groupBody, and both trim the name and description the same way, so a name that passes
 * validation is the one sent. Every member is added with owner set to false.
 */
package com.galrinia.chat.net

import org.json.JSONArray
import org.json.JSONObject

/** Helpers pour créer ou retrouver une conversation. */
object RoomCreation {
    const val TYPE_DIRECT = "one_to_one"
    const val TYPE_GROUP = "group"
    const val GROUP_NAME_MAX = 128
    const val GROUP_DESCRIPTION_MAX = 256
    const val GROUP_MIN_OTHER_MEMBERS = 2

    enum class GroupError {
        NAME_REQUIRED, NAME_TOO_LONG, DESCRIPTION_TOO_LONG, TOO_FEW_MEMBERS,
    }

    /** Valide les champs d'un groupe avant tout appel réseau. */
    fun validateGroup(
        name: String,
        description: String,
        memberCount: Int,
    ): GroupError? = when {
        // Checks run in order, so only the first failing rule is reported; a name made only of
        // spaces gives NAME_REQUIRED.
        name.trim().isEmpty() -> GroupError.NAME_REQUIRED
        name.trim().length > GROUP_NAME_MAX -> GroupError.NAME_TOO_LONG
        description.trim().length > GROUP_DESCRIPTION_MAX -> GroupError.DESCRIPTION_TOO_LONG
        // memberCount comes from the caller: a value of 1 gives TOO_FEW_MEMBERS, and a value of 2
        // passes.
        memberCount < GROUP_MIN_OTHER_MEMBERS -> GroupError.TOO_FEW_MEMBERS
        else -> null
    }

    fun directBody(otherUserId: String): JSONObject = JSONObject()
        .put("type", TYPE_DIRECT)
        .put("members", members(listOf(otherUserId)))

    fun groupBody(name: String, description: String, memberIds: List<String>): JSONObject =
        JSONObject().put("type", TYPE_GROUP).put("name", name.trim()).apply {
            // A blank description is left out of the body instead of being sent as an empty
            // string.
            description.trim().takeIf { it.isNotEmpty() }?.let { put("description", it) }
            // distinct drops repeated ids and keeps first-seen order, so ["a","b","a"] sends two
            // members.
            put("members", members(memberIds.distinct()))
        }

    private fun members(ids: List<String>): JSONArray = JSONArray().apply {
        ids.forEach { put(JSONObject().put("userId", it).put("owner", false)) }
    }

    /**
     * Cherche un 1-to-1 existant dont les membres se limitent à l'utilisateur courant
     * et à [otherUserId].
     */
    fun findDirectRoom(rooms: List<Room>, myUserId: String?, otherUserId: String): Room? =
        rooms.firstOrNull { room ->
            room.type == TYPE_DIRECT &&
                room.members.any { it == otherUserId } &&
                room.members.all { it == otherUserId || it == myUserId }
        }
}
