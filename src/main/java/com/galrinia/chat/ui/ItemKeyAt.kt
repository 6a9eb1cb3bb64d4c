package com.galrinia.chat.ui

/** Maps a lazy list index to the key of the item at that index. */
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    /**
     * Lazy list keys must be unique. An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
