/*
 * Draws a purple top app bar with the add-members title in white and a white close icon at the
 * navigation slot. Tapping the icon calls onDismiss. The class holds only that callback, and
 * callers draw the bar by invoking the instance from inside a composable.
 */
package com.galrinia.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R

internal class AddMembersTopBar(
    val onDismiss: () -> Unit,
) {
    /**
     * The opt-in is needed because TopAppBar is marked experimental in Material3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = {
                Text(stringResource(R.string.room_info_add_members))
            },
            navigationIcon = {
                IconButton(
                    onClick = onDismiss,
                ) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = BrandPurple,
                navigationIconContentColor = Color.White,
                titleContentColor = Color.White,
            ),
        )
    }
}
