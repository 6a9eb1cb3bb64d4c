package com.galrinia.chat.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
private object NullKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
