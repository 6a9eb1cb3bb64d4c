/*
 * Shows snackbars from the given host state, padded 72dp up from the bottom edge of wherever it is
 * placed.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RoomInfoSnackbar(snackbarHostState: SnackbarHostState) {
    SnackbarHost(
        snackbarHostState,
        modifier = Modifier.padding(bottom = 72.dp)
    )
}
