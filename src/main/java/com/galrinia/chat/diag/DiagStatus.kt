package com.galrinia.chat.diag

/**
 * A diagnostic status: a stable [event] code plus an optional [detail] (free text, retry count,
 * room id, …).
 */
data class DiagStatus(
    val event: DiagEvent,
    val detail: String? = null,
) {
    /**
     * Derived from the event, so a status can never disagree with its code's level.
     */
    val isError: Boolean get() = event.isError
}
