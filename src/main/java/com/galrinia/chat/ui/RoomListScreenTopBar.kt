/*
 * Builds the room list's Material 3 top app bar, with a bold localized title and search and
 * overflow actions painted white on the BrandPurple container. The three MutableState holders and
 * the settings callback are not read here; they pass straight through to
 * RoomListScreenTopBarActions, which changes them.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.galrinia.chat.R
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * The opt-in is needed because TopAppBar and its defaults are marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RoomListScreenTopBar(
    searchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
) {
    val topAppBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = BrandPurple,
        titleContentColor = Color.White,
        actionIconContentColor = Color.White,
    )
    TopAppBar(
        title = { RoomListTopAppBarTitle() },
        actions = { RoomListScreenTopBarActions(searchActive, searchQuery, menuExpanded, onOpenSettings) },
        colors = topAppBarColors,
    )
}

@Composable
private fun RoomListTopAppBarTitle() {
    Text(stringResource(R.string.room_list_title), fontWeight = FontWeight.Bold)
}
