/*
 * Reads a size-capped response body and parses it as XML, refusing DOCTYPE and entity
 * declarations, then offers helpers to walk the DOM by local name and to escape attribute text.
 * readLimited returns null above MAX_RESPONSE_BYTES. parse returns null on blocked or malformed
 * input, so callers treat null as no usable document.
 */
package com.galrinia.chat.net

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

object SecureXml {
    const val MAX_RESPONSE_BYTES = 1_048_576

    /**
     * Reads at most max + 1 bytes; getting that extra byte shows the body is too long. With max 10
     * and 11 bytes available, size reaches 11, the loop stops and null is returned. With exactly
     * 10 bytes, the next read hits end of stream and the text is returned.
     */
    fun readLimited(input: InputStream, max: Int = MAX_RESPONSE_BYTES): String? {
        val output = ByteArrayOutputStream()
        // use closes the stream even when reading stops at the limit.
        input.use { source ->
            val buffer = ByteArray(8192)
            while (output.size() <= max) {
                // The requested length shrinks as output grows, so output never exceeds max + 1.
                val read = source.read(buffer, 0, minOf(buffer.size, max + 1 - output.size()))
                if (read < 0) break
                output.write(buffer, 0, read)
            }
        }
        // The body is decoded only once it has all been read, so a multibyte UTF-8 character split
        // across two reads stays intact.
        return if (output.size() <= max) output.toByteArray().toString(Charsets.UTF_8) else null
    }

    /**
     * Bloque DOCTYPE/ENTITY avant même l'accès au parser.
     */
    fun parse(xml: String): Document? {
        // This plain text check rejects any string containing either marker, even one inside a
        // comment or CDATA.
        if (xml.contains("<!DOCTYPE", ignoreCase = true) ||
            xml.contains("<!ENTITY", ignoreCase = true)
        ) return null

        return try {
            secureFactory().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        } catch (_: Exception) { null }
    }

    private fun secureFactory(): DocumentBuilderFactory =
        DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
            isValidating = false
            // Each feature is set separately, and a feature the parser does not support is
            // skipped, so the factory still builds.
            listOf(
                "http://apache.org/xml/features/disallow-doctype-decl" to true,
                "http://xml.org/sax/features/external-general-entities" to false,
                "http://xml.org/sax/features/external-parameter-entities" to false,
                "http://apache.org/xml/features/nonvalidating/load-external-dtd" to false,
                "http://javax.xml.XMLConstants/feature/secure-processing" to true,
            ).forEach { (name, value) -> try { setFeature(name, value) } catch (_: Exception) { /* fonctionnalité non prise en charge */ } }
        }

    /**
     * Without namespace awareness, falls back to the text after the prefix: "soap:Body" gives
     * "Body", and a tag with no colon is returned whole.
     */
    fun localName(e: Element): String = e.localName ?: e.tagName.substringAfter(':')

    /**
     * Matches only direct element children by local name, whatever their namespace.
     */
    fun children(parent: Element, name: String): List<Element> =
        (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }
            .filter { localName(it) == name }

    /**
     * Searches all descendants in document order under any namespace; when namespace is given, the
     * first match with that URI is returned.
     */
    fun firstDescendant(parent: Element, name: String, namespace: String? = null): Element? {
        val nodes = parent.getElementsByTagNameNS("*", name)
        for (i in 0 until nodes.length) {
            val node = nodes.item(i) as? Element ?: continue
            if (namespace == null || node.namespaceURI == namespace) return node
        }
        return null
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped twice; the
     * filter then drops control characters below 0x20 other than tab, newline and carriage return.
     */
    fun escapeAttr(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
        .filter { it == '\t' || it == '\n' || it == '\r' || it.code >= 0x20 }
}
