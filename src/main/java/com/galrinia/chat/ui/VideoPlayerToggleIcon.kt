/*
 * Renders the video viewer's toggle icon; reading playing.value subscribes this composable to that
 * state, so it recomposes whenever the flag changes.
 */
package com.galrinia.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.galrinia.chat.R

/** Icono pausa/reanuda del visor de vídeo, en blanco. */
@Composable
internal fun VideoPlayerToggleIcon(playing: MutableState<Boolean>) {
    // The icon shows the action opposite to the current state, pause while playing and play
    // otherwise, each with its own accessibility label.
    if (playing.value) {
        Icon(Icons.Filled.Pause, contentDescription = stringResource(R.string.video_pause), tint = Color.White)
    } else {
        Icon(Icons.Filled.PlayArrow, contentDescription = stringResource(R.string.video_resume), tint = Color.White)
    }
}
