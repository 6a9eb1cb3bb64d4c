package com.galrinia.chat.net

import org.json.JSONArray
import org.json.JSONObject

/** Parses one room object. Absent/explicit-null `members` folds to an
 * empty list, never a failure. */
internal fun parseRoom(o: JSONObject): Room {
    // optJSONArray gives null for a missing, null or non-array value, so each of these becomes an
    // empty list.
    val memberList = o.optJSONArray("members")?.let { parseMembers(it) } ?: emptyList()
    return Room(
        id = o.optString("id", ""),
        type = o.optString("type", ""),
        updatedAt = o.optString("updatedAt", "").ifBlank { null },
        name = o.optString("name", "").ifBlank { null },
        members = memberList.map { it.userId },
        description = if (o.isNull("description")) null else o.optString("description", "").ifBlank { null },
        memberList,
    )
}

/** Parses room members, skipping entries without a usable `userId` and
 * keeping only the first entry per `userId`. */
internal fun parseMembers(arr: JSONArray): List<Member> =
    (0 until arr.length()).mapNotNull { i ->
        val obj = arr.optJSONObject(i) ?: return@mapNotNull null
        // Checked with isNull first because optString turns JSON null into the text "null". A
        // blank id counts as missing.
        val userId = if (obj.isNull("userId")) null else obj.optString("userId").ifBlank { null }
        userId?.let {
            Member(
                it,
                obj.optBoolean("owner", false),
                obj.optBoolean("external", false),
                obj.optBoolean("temporary", false),
            )
        }
    }.distinctBy { it.userId }
