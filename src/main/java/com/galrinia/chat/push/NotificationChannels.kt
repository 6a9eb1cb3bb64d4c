package com.galrinia.chat.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import com.galrinia.chat.R

/**
 * Android Notification Channels — по одному на каждый [NotificationSound], создаются в [ensureAll].
 *
 * На Android 8+ звук задаётся каналом, и у существующего канала его не сменить, поэтому у каждого
 * тона свой channel id.
 */
internal object NotificationChannels {

    private const val LEGACY_CHANNEL_ID = "messages"
    private const val LEGACY_CHANNEL_ID_SILENT = "messages_silent"

    /**
     * Создаёт (или обновляет) каналы для всех тонов и переименовывает legacy-каналы.
     */
    fun ensureAll(context: Context) {
        // NotificationChannel requires API 26, so this must only be called on Android 8+.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        for (sound in NotificationSound.entries) {
            // Имя канала с номером тона; для беззвучного — отдельное имя.
            val tone = sound.toneNumber
            val channelName = if (tone != null) {
                context.getString(R.string.push_channel_tone_name, tone)
                    ?: context.getString(R.string.push_channel_silent_name)
            } else {
                context.getString(R.string.push_channel_silent_name)
            }
            val channel = NotificationChannel(
                sound.channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH,
            )
            // For an already existing channel the system keeps its original sound and vibration,
            // so a tone change needs a new channel id, not an update here.
            val uri = sound.soundUri(context)
            if (uri != null) {
                channel.setSound(uri, attrs)
                channel.enableVibration(true)
            } else {
                channel.setSound(null, null)
                channel.enableVibration(false)
            }
            // Creating an existing id again is allowed, so ensureAll can run repeatedly without
            // duplicating channels.
            nm.createNotificationChannel(channel)
        }
        // Переименовать уже существующие legacy-каналы, чтобы в системных настройках
        // уведомлений они отличались от новых.
        val legacyChannelName = context.getString(R.string.push_channel_legacy_name)
        // Legacy channels are never created here; renameLegacy only renames them if the system
        // still has them.
        renameLegacy(nm, LEGACY_CHANNEL_ID, legacyChannelName)
        val legacySilentChannelName = context.getString(R.string.push_channel_legacy_silent_name)
        renameLegacy(nm, LEGACY_CHANNEL_ID_SILENT, legacySilentChannelName)
    }

    private fun renameLegacy(nm: NotificationManager, channelId: String, newName: String) {
        val channel = nm.getNotificationChannel(channelId) ?: return
        // An unchanged name skips the write.
        if (channel.name == newName) return
        // Повторное создание канала с тем же id обновляет его имя.
        channel.name = newName
        nm.createNotificationChannel(channel)
    }
}
