package com.galrinia.chat.ui

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Al desechar el efecto: quita el observador, detiene la reproducción y olvida la vista. */
class VideoPlayerDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver, private val viewState: MutableState<VideoView?>): DisposableEffectResult {
    override fun dispose() {
            // The observer is removed first so no lifecycle callback reaches the view after
            // playback stops.
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Safe call skips stopping when no view was ever set.
            viewState.value?.stopPlayback()
            viewState.value = null
        }
}
