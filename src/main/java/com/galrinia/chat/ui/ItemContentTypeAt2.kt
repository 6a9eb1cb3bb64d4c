package com.galrinia.chat.ui

/**
 * Maps a list index to its item's content type. The index must be valid.
 */
private class ItemContentTypeAt2(
    private val contentType: (Any) -> Any?,
    private val items: List<ConversationItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
