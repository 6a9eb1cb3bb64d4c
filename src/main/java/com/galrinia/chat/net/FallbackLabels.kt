/*
 * Builds placeholder labels from three localized strings that from reads out of resources; any
 * room type other than group gets the direct label.
 */
package com.galrinia.chat.net

import android.content.Context
import com.galrinia.chat.R

/**
 * Localized fallback labels for user-facing identity display.
 */
class FallbackLabels(
    private val direct: String,
    private val group: String,
    private val userFormat: String,
) {
    fun roomType(type: String): String = if (type == "group") group else direct

    /**
     * The format receives at most the first six characters of the id, so abcdefgh becomes abcdef
     * and a shorter id is used whole.
     */
    fun user(userId: String): String = String.format(userFormat, userId.take(6))

    companion object {
        fun from(context: Context): FallbackLabels =
            FallbackLabels(
                direct = context.getString(R.string.room_list_type_one_to_one),
                group = context.getString(R.string.room_list_type_group),
                userFormat = context.getString(R.string.fallback_user_name),
            )
    }
}
