package com.galrinia.chat.ui

import com.galrinia.chat.net.DirectoryUser

/**
 * Listedeki satırın içerik türünü verilen işlevle bulur.
 */
internal class ItemContentTypeFunction(
    private val contentType: (DirectoryUser) -> String?,
    private val items: List<DirectoryUser>,
) : (Int) -> Any? {
    /**
     * A null type is allowed. Rows that share a type may reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
