package com.galrinia.chat.ui

/**
 * A private top-level enum is visible only within this file.
 */
private enum class NewConversationMode { DIRECT, GROUP }
