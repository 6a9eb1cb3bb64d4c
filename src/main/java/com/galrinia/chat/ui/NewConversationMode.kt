package com.galrinia.chat.ui

/**
 * The new-conversation screen's tabs.
 */
internal enum class NewConversationMode { DIRECT, GROUP }
