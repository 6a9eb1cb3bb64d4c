/*
 * Remembers push event ids in insertion order so each is accepted once, and records whether each
 * has become terminal. It stores this state as one text line per event.
 */
package com.galrinia.chat.push

internal class PushEventLedger(
    private val maxEntries: Int = 200,
    private val ttlMs: Long = 7L * 24 * 60 * 60 * 1000,
) {
    private data class Entry(val terminal: Boolean, val at: Long)

    private val entries = LinkedHashMap<String, Entry>()

    /**
     * Expired entries are purged first, so an id older than ttlMs counts as new again and returns
     * true.
     */
    fun markReceived(eventId: String, now: Long): Boolean {
        purge(now)
        if (entries.containsKey(eventId)) return false
        entries[eventId] = Entry(terminal = false, at = now)
        trim()
        return true
    }

    fun isTerminal(eventId: String): Boolean = entries[eventId]?.terminal == true

    fun markTerminal(eventId: String, now: Long) {
        // Removing before re-adding moves the id to the newest end, so trim evicts it last.
        entries.remove(eventId)
        entries[eventId] = Entry(terminal = true, at = now)
        trim()
    }

    private fun purge(now: Long) {
        entries.values.removeAll { now - it.at > ttlMs }
    }

    private fun trim() {
        while (entries.size > maxEntries) {
            // LinkedHashMap keeps insertion order, so the first key is the oldest entry.
            val oldest = entries.keys.first()
            entries.remove(oldest)
        }
    }

    // One line per event: "id|T|at" for terminal, "id|R|at" for received.
    fun encode(): String = entries.entries.joinToString("\n") { (id, entry) ->
        "$id|${if (entry.terminal) "T" else "R"}|${entry.at}"
    }

    companion object {
        fun decode(text: String?): PushEventLedger {
            val ledger = PushEventLedger()
            text?.lineSequence()?.forEach { line ->
                val parts = line.split('|')
                if (parts.size == 3) {
                    // Lines without exactly three fields or with a non-numeric time are skipped.
                    // The ledger uses the default limits and is trimmed, but it is not purged
                    // until the next markReceived.
                    val ts = parts[2].toLongOrNull() ?: return@forEach
                    ledger.entries[parts[0]] = Entry(terminal = parts[1] == "T", at = ts)
                }
            }
            ledger.trim()
            return ledger
        }
    }
}
