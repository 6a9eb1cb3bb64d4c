package com.galrinia.chat.ui

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * State stays with the caller, so the search and menu state survive recomposition of the bar.
 */
@Composable
internal fun RoomListScreenTopBar(
    searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
) {
    // White text and icons on brandPurple; the action icons also set a White tint themselves.
    val topAppBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = brandPurple,
        titleContentColor = Color.White,
        actionIconContentColor = Color.White,
    )
    TopAppBar(
        title = { RoomListTopAppBarTitle() },
        actions = { RoomListScreenTopBarActions(searchActive, searchQuery, menuExpanded, onOpenSettings) },
        colors = topAppBarColors,
    )
}
