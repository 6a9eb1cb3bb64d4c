/*
 * Puts Android audio focus behind AudioFocusGate. request builds a transient media-playback focus
 * request, stores it in focusRequest and asks the AudioManager. abandon releases whatever is
 * stored. Any of the three loss kinds calls the caller's onLoss.
 */
package com.galrinia.chat.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * [AudioFocusGate] over [AudioFocusRequest]. Requests transient focus for
 * media playback; any focus loss (transient, duckable or permanent)
 * dispatches to [AudioFocusGate.request]'s onLoss.
 */
internal class SystemAudioFocus(context: Context) : AudioFocusGate {
    private val manager = context.getSystemService(AudioManager::class.java)
    private var focusRequest: AudioFocusRequest? = null

    override fun request(onLoss: () -> Unit): Boolean {
        // With no AudioManager service, focus counts as granted and nothing is stored.
        val audioManager = manager ?: return true
        // Drops any earlier request first, so at most one listener stays registered.
        abandon()
        val newRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setOnAudioFocusChangeListener { change ->
                if (
                    change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ||
                    change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    change == AudioManager.AUDIOFOCUS_LOSS
                ) onLoss()
            }
            .build()
        // Stored before asking, so abandon can still release it even when the grant is refused.
        focusRequest = newRequest
        val granted = audioManager.requestAudioFocus(newRequest) ==
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return granted
    }

    override fun abandon() {
        val current = focusRequest ?: return
        // Cleared first, so a second abandon call returns at once.
        focusRequest = null
        manager?.abandonAudioFocusRequest(current)
    }
}
