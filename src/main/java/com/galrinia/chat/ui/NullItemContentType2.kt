package com.galrinia.chat.ui

/**
 * Ignores its argument, so every list item gets a null content type.
 */
private val NullItemContentType = { _: Any? -> null }
