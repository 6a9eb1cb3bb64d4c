/*
 * Draws the conversation's dismiss button, a white close icon that calls onBack when tapped.
 */
package com.galrinia.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R

@Composable
internal fun ConversationBackButton(onBack: () -> Unit) {
    // The click goes straight to onBack, and this button holds no state of its own, so the caller
    // decides what leaving the conversation means.
    IconButton(
        onClick = onBack,
        content = { content() }
    )
}

/**
 * The close icon is announced by screen readers through the common_back string.
 */
@Composable
private fun content() {
    Icon(
        Icons.Filled.Close,
        contentDescription = stringResource(R.string.common_back),
        tint = Color.White
    )
}
