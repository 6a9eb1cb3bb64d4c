package com.galrinia.chat.ui

/**
 * Holds at most one pending media request. Once closed, new requests are handed straight back to
 * the caller instead of being held.
 */
internal class PendingMediaRequest<T : Any> {
    private var pending: T? = null
    val current: T? get() = pending
    var closed: Boolean = false
        private set

    /** Returns the requests no longer held: the replaced one, or [request] itself once closed. */
    fun hold(request: T): List<T> {
        if (closed) return listOf(request)
        // Checks identity, not equals, so re-holding the same instance is a no-op.
        if (pending === request) return emptyList()
        val orphaned = listOfNotNull(pending)
        pending = request
        return orphaned
    }

    fun cancel(request: T): Boolean {
        if (pending !== request) return false
        pending = null
        return true
    }

    fun take(): T? = pending.also { pending = null }

    fun close(): T? {
        // Once closed, it never reopens, and every later hold returns its request unheld.
        closed = true
        return take()
    }
}
