package com.galrinia.chat.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Slot content that shows the snackbars posted to the given host state.
 */
private class RoomListSnackbarContent(
    private val snackbarHostState: SnackbarHostState,
) : Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        SnackbarHost(snackbarHostState)
    }
}
