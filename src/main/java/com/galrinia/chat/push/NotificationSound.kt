package com.galrinia.chat.push

import android.content.Context
import android.net.Uri
import com.galrinia.chat.R

/**
 * Notification tone options. galrinia_1..4 point the message channel at a raw-resource tone,
 * each with its own channel; [SILENT] uses a channel without sound.
 */
enum class NotificationSound(
    val key: String,
    val toneNumber: Int?,
    val rawRes: Int?,
    val rawName: String?,
    val channelId: String,
) {
    /**
     * key is persisted and read back through fromKey, and channelId names a system channel, so
     * changing either loses the user's stored choice or its channel settings.
     */
    TONE_1("galrinia_1", 1, R.raw.galrinia_1, "galrinia_1", "messages_galrinia_1"),
    TONE_2("galrinia_2", 2, R.raw.galrinia_2, "galrinia_2", "messages_galrinia_2"),
    TONE_3("galrinia_3", 3, R.raw.galrinia_3, "galrinia_3", "messages_galrinia_3"),
    TONE_4("galrinia_4", 4, R.raw.galrinia_4, "galrinia_4", "messages_galrinia_4"),

    /** Channel without sound and vibration; its id differs from the legacy `messages_silent`. */
    SILENT("silent", null, null, null, "messages_silent_v2");

    /** Raw-resource URI for this tone, или null для [SILENT] (канал строится без звука). */
    fun soundUri(context: Context): Uri? =
        rawName?.let { Uri.parse("android.resource://${context.packageName}/raw/$it") }

    companion object {
        /**
         * fromKey returns this for null or unknown stored keys.
         */
        val DEFAULT = TONE_1

        /**
         * Находит [NotificationSound] по сохранённому [key]; неизвестное значение или null
         * даёт [DEFAULT].
         */
        fun fromKey(key: String?): NotificationSound =
            entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
