package com.galrinia.chat.ui

/**
 * WCAG linearized value of one 8-bit sRGB channel of a color packed as 0xAARRGGBB.
 * Alpha is ignored.
 */
private fun channel(c: Long, shift: Int): Double {
    // Example: CURSOR 0xFF803E98 at shift 16 gives 0x80 = 128, 128/255 ≈ 0.502.
    val v = ((c shr shift) and 0xFFL) / 255.0
    return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
}

/** Relative luminance (0.0–1.0) of an sRGB ARGB color, alpha ignored. */
fun relativeLuminance(argb: Long): Double =
    0.2126 * channel(argb, 16) + 0.7152 * channel(argb, 8) + 0.0722 * channel(argb, 0)

/** WCAG contrast ratio (1.0–21.0) between two opaque sRGB ARGB colors. */
fun contrastRatio(a: Long, b: Long): Double {
    val la = relativeLuminance(a)
    val lb = relativeLuminance(b)
    val brighter = maxOf(la, lb)
    val darker = minOf(la, lb)
    // Adding 0.05 keeps the ratio finite for black: white against black gives 1.05 / 0.05 = 21.
    return (brighter + 0.05) / (darker + 0.05)
}
