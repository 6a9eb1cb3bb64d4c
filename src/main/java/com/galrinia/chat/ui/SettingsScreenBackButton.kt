/*
 * Draws the settings back arrow as an icon button that calls onBack when tapped, with a localized
 * content description, and the auto-mirrored icon flips in right-to-left layouts.
 */
package com.galrinia.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R

@Composable
internal fun SettingsScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.settings_back),
        )
    }
}
