/*
 * Result of a reply lookup: the displayed message that was found, or Missing.
 */
package com.galrinia.chat.ui

sealed class ReplyPreview {
    data class Found(val message: ChatMessage) : ReplyPreview()
    data object Missing : ReplyPreview()
}
