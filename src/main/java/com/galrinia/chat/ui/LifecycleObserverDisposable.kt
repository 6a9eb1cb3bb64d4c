package com.galrinia.chat.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.galrinia.chat.media.AudioPlaybackController

// A DisposableEffectResult that removes the lifecycle observer and, when given, releases audio on
// dispose.
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val audio: AudioPlaybackController? = null,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is detached first, so it is already gone by the time audio is released.
        lifecycleOwner.lifecycle.removeObserver(observer)
        audio?.release()
    }
}
