package com.galrinia.chat.diag

import android.content.Context
import java.io.File
import java.time.Instant

/**
 * Tiny local diagnostics log persisted to `filesDir`, keeping the most recent entries.
 * Lines are epoch millis + level + message, separated by tabs.
 */
object EventLog {
    private const val FILE_NAME = "diagnostics_log.txt"
    private const val MAX_ENTRIES = 100

    enum class Level { INFO, ERROR }

    data class Entry(
        val atEpochMs: Long,
        val level: Level,
        val message: String,
    ) {
        /** Stable [DiagEvent] code parsed from the leading token of the message, or null when it
         *  doesn't map to a known event. */
        val event: DiagEvent? get() = DiagEvent.fromCode(message.substringBefore(' '))

        /** Optional free-text detail that followed the event code, or null. */
        val detail: String? get() = message.substringAfter(' ', "").takeIf { it.isNotBlank() }
    }

    private val lock = Any()

    /**
     * Records a stable [DiagEvent] code with optional free-text [detail]. The log writes the bare
     * code (e.g. `"LOGIN_FAILED"`) when there is no detail; line breaks in the detail become spaces.
     */
    fun log(context: Context, event: DiagEvent, detail: String? = null) {
        // The file holds one entry per line, so a raw newline would split an entry.
        val message = if (detail.isNullOrBlank()) event.name else "${event.name} ${detail.replace('\n', ' ').replace('\r', ' ')}"
        append(context, if (event.isError) Level.ERROR else Level.INFO, message)
    }

    fun log(context: Context, status: DiagStatus) = log(context, status.event, status.detail)

    fun recent(context: Context): List<Entry> = try {
        // The file is oldest-first, and the reversed view returns the newest entry first.
        synchronized(lock) { readAll(context) }.asReversed()
    } catch (e: Exception) {
        emptyList()
    }

    fun clear(context: Context) {
        try {
            synchronized(lock) { file(context).writeText("") }
        } catch (e: Exception) {
        }
    }

    private fun append(context: Context, level: Level, message: String) {
        // best-effort, never throws
        try {
            // The lock serialises the whole read-modify-write, so concurrent appends can't drop
            // each other's entries.
            synchronized(lock) {
                val current = readAll(context).toMutableList()
                current.add(Entry(Instant.now().toEpochMilli(), level, message))
                // Every append rewrites the whole file. A 101st entry drops the oldest, keeping
                // 100.
                while (current.size > MAX_ENTRIES) current.removeAt(0)
                writeAll(context, current)
            }
        } catch (e: Exception) {
        }
    }

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    private fun readAll(context: Context): List<Entry> {
        val f = file(context)
        if (!f.exists()) return emptyList()
        return f.readLines().mapNotNull { line ->
            val parts = line.split('\t', limit = 3)
            // Malformed lines are skipped instead of failing the whole read.
            if (parts.size != 3) return@mapNotNull null
            val at = parts[0].toLongOrNull() ?: return@mapNotNull null
            // Any marker other than "E" reads back as INFO.
            val level = if (parts[1] == "E") Level.ERROR else Level.INFO
            Entry(at, level, parts[2])
        }
    }

    private fun writeAll(context: Context, entries: List<Entry>) {
        file(context).writeText(
            entries.joinToString("\n") { e ->
                "${e.atEpochMs}\t${if (e.level == Level.ERROR) "E" else "I"}\t${e.message}"
            },
        )
    }
}
