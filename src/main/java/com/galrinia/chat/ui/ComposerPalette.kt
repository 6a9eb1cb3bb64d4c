package com.galrinia.chat.ui

/**
 * Opaque ARGB colors for the composer card.
 */
object ComposerPalette {
    /** Composer card fill — opaque white. */
    const val BAR: Long = 0xFFFFFFFF
    /** Container behind the text-field row — an opaque light grey. */
    const val CONTAINER: Long = 0xFFF4F1F7
    /** Primary composer text. */
    const val TEXT: Long = 0xFF1C1820
    /** Placeholder text. */
    const val PLACEHOLDER: Long = 0xFF5E5766
    /** Text-cursor color. */
    const val CURSOR: Long = 0xFF803E98
}
