package com.galrinia.chat.ui

/**
 * The level of a diagnostics row, shown as its dot's colour.
 */
internal enum class DiagLevel { OK, WARN, ERROR, UNKNOWN }
