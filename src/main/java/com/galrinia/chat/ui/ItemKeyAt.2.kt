package com.galrinia.chat.ui

class ItemKeyAt(
        private val key: ((item: Any) -> Any),
        private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
