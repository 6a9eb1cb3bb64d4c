package com.galrinia.chat.ui

/**
 * Default content type for a list item: always null.
 */
class DefaultItemKey : Function1<Any?, Any?> {
    /**
     * The item is ignored, so every item reports the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
