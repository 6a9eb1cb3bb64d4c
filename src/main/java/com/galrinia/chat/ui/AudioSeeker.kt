package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.AudioPlaybackController

/** Seek within an attachment's playback. */
@Composable
internal fun rememberAudioSeek(
    audio: AudioPlaybackController,
): (AttachmentMeta, Int) -> Unit =
    remember(audio) { { m: AttachmentMeta, ms: Int -> audio.seekTo(m.id, ms) } }
