/*
 * Builds the room info app bar, a brand-purple bar with a white title and icons. The title string
 * depends on whether the room is a group, and the back button calls onDismiss.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.galrinia.chat.R
import androidx.compose.ui.res.stringResource
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Text
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomInfoTopBar(isGroup: Boolean, onDismiss: () -> Unit) {
    TopAppBar(
        title = roomInfoTitle(isGroup),
        navigationIcon = { IconButton(onClick = onDismiss) { RoomInfoBackIcon() } },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = BrandPurple,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White
        )
    )
}

/**
 * Returns the title slot as a composable lambda instead of being composable itself. TopAppBar runs
 * it inside composition, where stringResource can resolve.
 */
private fun roomInfoTitle(isGroup: Boolean): @Composable () -> Unit = {
    Text(stringResource(if (isGroup) R.string.room_info_title_group else R.string.room_info_title_direct))
}

@Composable
private fun RoomInfoBackIcon() {
    // Uses the shared back string as the content description, so screen readers announce the
    // icon-only button.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
}
