package com.galrinia.chat.ui

/**
 * Maps a position to its item's key; out-of-range indexes throw.
 */
private class ItemKeyLambdaB(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
