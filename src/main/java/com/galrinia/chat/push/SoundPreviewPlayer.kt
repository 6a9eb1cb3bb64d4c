/*
 * Plays notification-sound previews through at most one MediaPlayer and tracks which sound is
 * playing. Each play releases the previous player before it creates and starts a new one.
 */
package com.galrinia.chat.push

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

/** Plays one preview at a time and makes repeats stop, not stack. */
class SoundPreviewPlayer(private val context: Context) {
    private var player: MediaPlayer? = null
    val playing: NotificationSound? get() = playingSound
    private var playingSound: NotificationSound? = null

    fun play(sound: NotificationSound, onFinished: () -> Unit = {}) {
        stop()
        // A sound without a raw resource still stops the current preview and then plays nothing.
        val resId = sound.rawRes ?: return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // create() returns null on failure; an exception is treated the same.
        val mediaPlayer = try {
            MediaPlayer.create(context, resId, attrs, AudioManager.AUDIO_SESSION_ID_GENERATE)
        } catch (_: Exception) {
            null
        } ?: return
        // The identity check keeps a late completion from a replaced player from clearing the
        // newer preview or calling its onFinished.
        mediaPlayer.setOnCompletionListener {
            if (player === it) {
                stop()
                onFinished()
            }
        }
        player = mediaPlayer
        playingSound = sound
        mediaPlayer.start()
    }

    fun stop() {
        val current = player
        player = null
        playingSound = null
        // Because stop is wrapped, release still runs even when stop throws.
        try { current?.stop() } catch (_: Exception) {}
        current?.release()
    }
}
