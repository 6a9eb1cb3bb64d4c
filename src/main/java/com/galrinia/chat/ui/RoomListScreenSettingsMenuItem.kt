/*
 * Draws the settings entry of the room list's overflow dropdown; a click first closes the menu
 * through the shared expanded flag, then runs the settings callback.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galrinia.chat.R
import androidx.compose.ui.res.stringResource

@Composable
internal fun ColumnScope.RoomListScreenSettingsMenuItem(
    onOpenSettings: () -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    // Keyed only on onOpenSettings, so a new callback rebuilds the handler while the first
    // menuExpanded state stays captured.
    val onClickSettings = remember(onOpenSettings) {
        {
            menuExpanded.value = false
            onOpenSettings()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.settings_title)) },
        onClick = onClickSettings,
    )
}
