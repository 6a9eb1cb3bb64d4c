package com.galrinia.chat.media

/** Wire constants & parsing for attachment configuration stanzas. */
object AttachmentStanza {
    const val OPERATION = "operation"
    const val OPERATION_ATTACHMENT_ADDED = "attachmentAdded"
    const val FIELD_ID = "attachment-id"
    const val FIELD_NAME = "filename"
    const val FIELD_SIZE = "size"
    const val FIELD_MIME = "mime-type"
    const val FIELD_AREA = "area"

    const val MUCLIGHT_CONFIGURATION_NS = "urn:xmpp:muclight:0#configuration"

    /** Short non-empty URL-segment-safe id (guards traversal: reject ".", "..", separators). */
    private val SAFE_ID = Regex("^[A-Za-z0-9._-]{1,128}$")

    /**
     * Dot-only ids pass the regex but name the current or parent directory, so they are excluded.
     */
    fun isSafeId(id: String?): Boolean =
        id != null && SAFE_ID.matches(id) && id != "." && id != ".."

    /** Optional area hint "WIDTHxHEIGHT". */
    private val AREA = Regex("^\\d{1,5}x\\d{1,5}$")

    /**
     * Absent, blank or malformed input yields null; each side allows 1–5 digits, e.g. "640x480".
     */
    fun normalizeArea(area: String?): String? {
        val raw = area?.trim() ?: return null
        return if (AREA.matches(raw)) raw else null
    }

    /** Extract AttachmentMeta from a parsed config form; null if not attachmentAdded or id unsafe. */
    fun fromFields(fields: Map<String, String>): AttachmentMeta? {
        val op = fields[OPERATION]?.trim()
        // Any other operation, including a missing one, yields null.
        if (op != OPERATION_ATTACHMENT_ADDED) return null
        val idRaw = fields[FIELD_ID]?.trim()
        // Reject unsafe ids that could name filesystem paths (e.g. "../../x").
        if (!isSafeId(idRaw)) return null
        // The name is sanitized first because the mime normalization below reads the sanitized
        // name.
        val safeName = FilePolicy.sanitizeFileName(fields[FIELD_NAME], "attachment")
        // idRaw is non-null here because isSafeId rejects null.
        return AttachmentMeta(
            id = idRaw!!,
            name = safeName,
            mimeType = FilePolicy.normalizeMime(fields[FIELD_MIME], safeName),
            size = fields[FIELD_SIZE]?.trim()?.toLongOrNull()?.takeIf { it >= 0 },
            area = normalizeArea(fields[FIELD_AREA]),
        )
    }
}
