package com.galrinia.chat.ui

/**
 * Maps a list index to its item's key. The index must lie within items.
 */
private class ItemKeyAt(private val key: (Any) -> Any, private val items: List<ConversationItem>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
