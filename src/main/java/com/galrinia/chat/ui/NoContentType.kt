package com.galrinia.chat.ui

/** Default content type for lazy list items: none. */
object NoContentType : (Any?) -> Void? {

    override fun invoke(it: Any?): Void? {
        // Null is the lazy list default, so all items share one content type.
        return null
    }
}
