/*
 * Shows snackbar messages posted to the given SnackbarHostState by placing a SnackbarHost for it.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun RoomListSnackbarContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}
