package com.galrinia.chat.media

import android.graphics.Bitmap
import android.util.LruCache
import java.util.concurrent.ConcurrentHashMap

/**
 * A small LRU cache of decoded room pictures, keyed by server|userId|roomId and bounded, with a
 * negative cache so failed fetches are not retried too often.
 */
object RoomPictureLoader {
    // LruCache bounds by entry count, not bytes: pictures are decoded at most MAX_EDGE_PX on an
    // edge, so 32 entries keep memory bounded.
    private const val MAX_EDGE_PX = 256
    private const val MAX_ENTRIES = 32

    private val cache = LruCache<String, Bitmap>(MAX_ENTRIES)
    // Negative cache: room key -> last failed attempt, so a still-offline server is retried sparingly.
    private val misses = ConcurrentHashMap<String, Long>()

    /**
     * A null userId becomes an empty segment, so null and "" share one cache entry.
     */
    private fun key(server: String, userId: String?, roomId: String) = "$server|${userId ?: ""}|$roomId"

    fun cached(server: String, userId: String?, roomId: String): Bitmap? = cache[key(server, userId, roomId)]

    fun load(server: String, authToken: String, userId: String?, roomId: String): Bitmap? {
        // Rejected requests return null without recording a miss.
        if (authToken.isBlank() || !AttachmentStanza.isSafeId(roomId)) return null
        val k = key(server, userId, roomId)
        cache[k]?.let { return it }
        // A failed fetch is not retried for 10 minutes.
        misses[k]?.let { if (System.currentTimeMillis() - it < 600_000L) return null }
        // A network error, a decode failure and a null body all count as a miss.
        val fetched = try {
            val (_, bytes) = AttachmentsApi(MediaRepository.sharedClient, server, authToken).fetchRoomPicture(roomId)
            bytes?.let { ImageDecode.decodeBytes(it, MAX_EDGE_PX) }
        } catch (_: Exception) {
            null
        }
        if (fetched != null) {
            cache.put(k, fetched)
            // Clearing the miss lets a later eviction refetch at once instead of waiting out the
            // window.
            misses.remove(k)
        } else {
            misses[k] = System.currentTimeMillis()
        }
        return fetched
    }

    /** Drop the whole cache and its negative entries. */
    fun clear() {
        // Both maps are emptied, so failed rooms are retried on the next load.
        cache.evictAll()
        misses.clear()
    }
}
