package com.galrinia.chat.ui

// Default content type for list items: none.
private val NullItemContentType = { _: Any? -> null }
