package com.galrinia.chat.push

import android.content.Context

/**
 * `SharedPreferences`-backed owner of the push-event ledger.
 *
 * The stored ledger is read, decoded, mutated by a [PushEventLedger] call,
 * re-encoded, and **committed synchronously** (`commit()` blocks the calling
 * thread until the write finishes).
 */
object PushEventStore {
    private const val PREFS = "galrinia_push_events"
    private const val KEY = "ledger"

    /**
     * Serializes each read-modify-write within this process; without it two concurrent calls could
     * decode the same blob and one update would be lost.
     */
    private val lock = Any()

    /** Atomically read-modify-write the ledger blob and return [block]'s result. */
    private inline fun <T> withLedger(context: Context, block: (PushEventLedger) -> T): T =
        synchronized(lock) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val ledger = PushEventLedger.decode(prefs.getString(KEY, null))
            val result = block(ledger)
            // The ledger is re-encoded and committed after every call, including the read-only
            // isTerminal.
            prefs.edit().putString(KEY, ledger.encode()).commit()
            result
        }

    /**
     * Records [eventId] as received and returns the ledger's result.
     */
    fun markReceived(context: Context, eventId: String): Boolean =
        withLedger(context) { it.markReceived(eventId, System.currentTimeMillis()) }

    /** Whether [eventId] already reached a terminal state. */
    fun isTerminal(context: Context, eventId: String): Boolean =
        withLedger(context) { it.isTerminal(eventId) }

    /** Marks [eventId] as terminal. */
    fun markTerminal(context: Context, eventId: String) {
        withLedger(context) { it.markTerminal(eventId, System.currentTimeMillis()) }
    }
}
