/*
 * Module-internal top-level colours, each a fully opaque ARGB value; BrandPurple, BrandOrange,
 * ScreenBg, TextPrimary and TextMuted repeat values also held in ChatColors, so a palette change
 * must be made in both places.
 */
package com.galrinia.chat.ui

import androidx.compose.ui.graphics.Color

// Brand palette shared across the chat screens.

internal val BrandPurple: Color = Color(0xFF803E98)
internal val BrandOrange: Color = Color(0xFFFAA61A)
internal val TextPrimary: Color = Color(0xFF1C1820)
internal val TextMuted: Color = Color(0xFF8B8394)
internal val DividerColor: Color = Color(0xFFF0ECF3)
internal val ScreenBg: Color = Color(0xFFF4F1F7)
internal val AvatarPurpleBg: Color = Color(0xFFE9D9F0)
internal val AvatarPurpleText: Color = Color(0xFF5F2C71)
internal val AvatarOrangeBg: Color = Color(0xFFFDEBCD)
internal val AvatarOrangeText: Color = Color(0xFF7A4E00)
internal val ErrorRed: Color = Color(0xFFB3261E)
