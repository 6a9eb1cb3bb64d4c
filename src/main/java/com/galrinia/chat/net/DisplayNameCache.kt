/*
 * Stores each user's display name and optional email as a JSON string in private shared
 * preferences keyed by userId, stamped with the write time. put overwrites the entry and refreshes
 * that stamp; get returns null when the key is absent, the stamp is more than 24 hours old, or the
 * stored text fails to parse.
 */
package com.galrinia.chat.net

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * On-device cache of userId -> display name (+ email when known).
 * Entries expire after 24h.
 */
class DisplayNameCache(context: Context) {

    data class Entry(val name: String, val email: String?)

    private val prefs: SharedPreferences =
        context.getSharedPreferences("galrinia_display_names", Context.MODE_PRIVATE)

    fun get(userId: String): Entry? {
        val raw = prefs.getString(userId, null) ?: return null
        return try {
            val json = JSONObject(raw)
            // A missing cachedAt reads as 0, so such an entry always counts as expired.
            if (System.currentTimeMillis() - json.optLong("cachedAt") > TTL_MILLIS) return null
            val name = json.getString("name")
            val email = json.optString("email").takeIf { it.isNotBlank() }
            Entry(name, email)
        } catch (_: Exception) {
            null
        }
    }

    fun put(userId: String, name: String, email: String?) {
        val json = JSONObject().apply {
            put("name", name)
            put("cachedAt", System.currentTimeMillis())
            if (email != null) put("email", email)
        }
        prefs.edit().putString(userId, json.toString()).apply()
    }

    companion object {
        private const val TTL_MILLIS = 24L * 60 * 60 * 1000
    }
}
