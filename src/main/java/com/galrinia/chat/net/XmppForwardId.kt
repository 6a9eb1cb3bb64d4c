package com.galrinia.chat.net

/**
 * Validates a forwarded-message id: exactly 36 characters of hex digits and hyphens (the length of a UUID).
 */
internal object XmppForwardId {
    /**
     * Any mix of hex digits and hyphens totalling 36 characters matches; the UUID grouping is not
     * checked.
     */
    private val UUID_ID = Regex("""[0-9a-fA-F-]{36}""")

    fun isValid(id: String): Boolean = UUID_ID.matches(id)
}
