package com.galrinia.chat.media

import java.io.File
import java.security.MessageDigest

/**
 * Disk cache of downloaded files under [dir], one file per key. A download is written to a part
 * file first and becomes the entry only when its writer reports success.
 */
class MediaCache(private val dir: File) {

    private fun fileFor(key: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        return File(dir, digest.joinToString("") { "%02x".format(it) })
    }

    /** The cached file for [key], or null. */
    fun get(key: String): File? = fileFor(key).takeIf { it.isFile }

    /** Runs [write] on a fresh part file; keeps it as [key]'s entry when [write] returns true. */
    fun put(key: String, write: (File) -> Boolean): File? {
        dir.mkdirs()
        val part = File.createTempFile("fetch", ".part", dir)
        try {
            if (!write(part)) return null
            val target = fileFor(key)
            return if (part.renameTo(target)) target else null
        } finally {
            part.delete()
        }
    }

    /** Deletes every entry and part file. */
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
