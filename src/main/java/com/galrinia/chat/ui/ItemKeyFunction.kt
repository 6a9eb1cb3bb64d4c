/*
 * Turns a per-user key function into a position-based one, returning the key of the user at a
 * given index.
 */
package com.galrinia.chat.ui

import com.galrinia.chat.net.DirectoryUser

/** Listedeki satırı verilen anahtar işleviyle anahtarlar. */
internal class ItemKeyFunction(
    private val key: (DirectoryUser) -> String,
    private val items: List<DirectoryUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
