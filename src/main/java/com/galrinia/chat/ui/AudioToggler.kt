package com.galrinia.chat.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.AudioPlaybackController
import com.galrinia.chat.media.MediaRepository

import kotlinx.coroutines.CoroutineScope

/** Toggle audio play/pause for an attachment. */
@Composable
internal fun rememberAudioToggle(
    audio: AudioPlaybackController,
    scope: CoroutineScope,
    media: MediaRepository,
    context: Context,
    onSessionExpired: () -> Unit,
    snackbarHostState: SnackbarHostState,
): (AttachmentMeta) -> Unit = remember(
    audio, scope, media, context, onSessionExpired,
) {
    { m: AttachmentMeta ->
        toggleAudio(
            audio,
            scope,
            media,
            context,
            onSessionExpired,
            snackbarHostState,
            m,
        )
    }
}
