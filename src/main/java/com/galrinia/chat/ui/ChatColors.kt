/*
 * Chat colours as opaque ARGB constants in a singleton object; five copy the top-level brand
 * values as literals rather than referencing them, so edits there do not carry over.
 */
package com.galrinia.chat.ui

import androidx.compose.ui.graphics.Color

// Chat-specific colour palette.
internal object ChatColors {
    val Purple = Color(0xFF803E98)
    val PurpleDark = Color(0xFF6E3184)
    val Orange = Color(0xFFFAA61A)
    val ScreenBg = Color(0xFFF4F1F7)
    val DatePillBg = Color(0xFFE5DEEB)
    val TextPrimary = Color(0xFF1C1820)
    val TextSecondary = Color(0xFF6B6472)
    val TextMuted = Color(0xFF8B8394)
    val ReadTick = Color(0xFF9FE3B8)
}
