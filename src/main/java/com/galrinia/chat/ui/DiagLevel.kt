package com.galrinia.chat.ui

/**
 * Private to this file, so no other file can reference these levels.
 */
private enum class DiagLevel { OK, WARN, ERROR, UNKNOWN }
