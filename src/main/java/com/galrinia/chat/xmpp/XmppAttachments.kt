/*
 * Scans a message's extensions in order and returns the first attachment that
 * AttachmentStanza.fromFields can build from one extension's name-to-text fields; other kinds of
 * extensions, and those whose fields build nothing, are skipped.
 */
package com.galrinia.chat.xmpp

import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.AttachmentStanza
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.packet.XmlElement
import org.jivesoftware.smackx.muclight.element.MUCLightElements

/** Reads attachment metadata out of a MUC-Light configuration-change extension or an `x` extension. */
object XmppAttachments {

    fun fromExtensions(extensions: List<XmlElement>): AttachmentMeta? {
        for (el in extensions) {
            val values = when {
                el is MUCLightElements.ConfigurationsChangeExtension ->
                    el.customConfigs
                // For an x element, each child's name maps to its text; a repeated child name
                // keeps the last one.
                el is StandardExtensionElement && el.elementName == "x" ->
                    el.elements.associate { it.elementName to it.text }
                else -> null
            } ?: continue
            val meta = AttachmentStanza.fromFields(values)
            if (meta != null) return meta
        }
        return null
    }
}
