package com.galrinia.chat.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RoomInfoTopBar(isGroup: Boolean, onDismiss: () -> Unit) {
    TopAppBar(
        title = roomInfoTitle(isGroup),
        navigationIcon = { IconButton(onClick = onDismiss) { RoomInfoBackIcon() } },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = brandPurple,
            navigationIconContentColor = Color.White,
            titleContentColor = Color.White,
            actionIconContentColor = Color.White
        )
    )
}
