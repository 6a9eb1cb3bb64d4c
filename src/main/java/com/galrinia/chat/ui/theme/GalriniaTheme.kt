package com.galrinia.chat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's Material theme in the brand colours. */
@Composable
fun GalriniaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF803E98), secondary = Color(0xFFFAA61A)),
        content = content,
    )
}
