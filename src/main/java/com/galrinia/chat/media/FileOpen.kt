package com.galrinia.chat.media

import java.util.Locale

object FileOpen {

    fun decide(uri: String?, name: String, mimeType: String?): OpenDecision {
        if (uri?.substringBefore(':', missingDelimiterValue = "")?.lowercase(Locale.ROOT) != "content" ||
            !uri.startsWith("content://", ignoreCase = true) ||
            uri.length <= "content://".length
        ) {
            return OpenDecision.InvalidUri
        }
        if (FilePolicy.blockReasonForType(name, mimeType) != null) return OpenDecision.Blocked
        return OpenDecision.Allowed(FilePolicy.normalizeMime(mimeType, FilePolicy.sanitizeFileName(name)))
    }
}
