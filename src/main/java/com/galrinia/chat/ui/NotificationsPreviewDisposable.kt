/*
 * Serves as a Compose disposable-effect result that, on dispose, stops the sound preview player
 * and then hands the call player and preview states to stopCallPreview.
 */
package com.galrinia.chat.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.galrinia.chat.call.CallRingtone
import com.galrinia.chat.push.SoundPreviewPlayer

private class NotificationsPreviewDisposable(
    private val previewPlayer: SoundPreviewPlayer,
    private val callPlayer: MutableState<MediaPlayer?>,
    private val callPreview: MutableState<CallRingtone?>,
) : DisposableEffectResult {
    override fun dispose() {
        previewPlayer.stop()
        stopCallPreview(callPlayer, callPreview)
    }
}
