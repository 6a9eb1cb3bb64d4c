package com.galrinia.chat.net

/**
 * Per-user message edit and delete time limits, in minutes, read from the account
 * attributes `carbonioWscMessageEditTimeLimit` and `carbonioWscMessageDeleteTimeLimit`.
 * A time limit of 0 means there is no time limit.
 */
data class MessageActionLimits(
    /** 0 = no per-user edit time limit. */
    val editMinutes: Long = 0,
    /** 0 = no per-user delete time limit. */
    val deleteMinutes: Long = 0,
) {
    companion object {
        const val ATTR_EDIT = "carbonioWscMessageEditTimeLimit"
        const val ATTR_DELETE = "carbonioWscMessageDeleteTimeLimit"

        /**
         * Parses a duration of the form `<n>m` to minutes. Anything else (including
         * null or other units) maps to `0` = no limit.
         */
        fun parseMinutes(raw: String?): Long {
            // Surrounding whitespace is trimmed first, so " 30m " yields 30.
            val value = raw?.trim() ?: return 0
            val match = MINUTES.matchEntire(value) ?: return 0
            return match.groupValues[1].toLongOrNull() ?: 0
        }

        /**
         * At most nine digits, so the value always fits a Long. Only a lowercase "m" suffix
         * matches, so "1h", "15M" or "15 m" give 0.
         */
        private val MINUTES = Regex("([0-9]{1,9})m")
    }
}
