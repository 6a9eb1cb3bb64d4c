package com.galrinia.chat.push

/**
 * Minimal abstraction over cancelling a notification by id, so the code deciding
 * which ids to cancel does not need a `Context`.
 */
fun interface NotificationCanceller {
    /**
     * Receives notification ids; being a fun interface, a lambda can implement it.
     */
    fun cancel(id: Int)
}
