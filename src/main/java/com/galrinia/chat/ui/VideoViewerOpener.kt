package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.AudioPlaybackController

/**
 * Open a video attachment in the video-viewer overlay, pausing any
 * playing audio first.
 */
@Composable
internal fun rememberVideoViewerOpen(
    audio: AudioPlaybackController,
    viewerVideo: MutableState<AttachmentMeta?>,
): (AttachmentMeta) -> Unit = remember(audio, viewerVideo) {
    { it: AttachmentMeta ->
        audio.pause()
        // Audio is paused before the viewer state is set, so the video overlay does not open while
        // audio keeps playing.
        viewerVideo.value = it
    }
}
