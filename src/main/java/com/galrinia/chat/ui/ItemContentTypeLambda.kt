package com.galrinia.chat.ui

/**
 * Maps a position to its item's content type; out-of-range indexes throw.
 */
private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
