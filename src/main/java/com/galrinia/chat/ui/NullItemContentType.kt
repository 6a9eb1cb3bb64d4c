package com.galrinia.chat.ui

/**
 * Her satır için içerik türü olarak null döner.
 */
internal object NullItemContentType : (Any?) -> Any? {
    /**
     * Every row gets the same null type, so any row's composition may be reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
