package com.galrinia.chat.ui

/**
 * Returns null for every item, so all items share one content type.
 */
private object NullContentTypeLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
