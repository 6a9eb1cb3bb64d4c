package com.galrinia.chat.media

import java.util.Locale

/**
 * Centralized file-transfer policy: name sanitization, MIME normalization, magic-byte sniffing,
 * classification and the upload check.
 *
 * Two decisions always happen separately:
 *  - [checkUpload]   — can WE send this file? (dangerous/sensitive type blocks + size)
 *  - [kindOf]        — which kind of media a file is, derived from its MIME type and name.
 */
object FilePolicy {

    // --- Constants --------------------------------------------------------------------------

    /** Characters replaced with `_` in file names. */
    private const val FORBIDDEN_CHARS = "<>:\"|?*\\/"

    /** Executable / installer / script extensions. */
    private val DANGEROUS_EXTENSIONS = setOf(
        "apk", "apks", "apkm", "xapk", "aab", "dex", "odex", "jar",
        "exe", "msi", "msp", "com", "scr", "pif", "cpl", "dll", "sys",
        "bat", "cmd", "vbs", "vbe", "js", "jse", "wsf", "wsh", "hta", "ps1", "psm1", "psd1", "reg", "lnk", "msc", "gadget", "inf",
        "sh", "bash", "zsh", "csh", "ksh", "fish", "run", "bin", "elf", "so", "out", "app", "command", "dmg", "pkg", "deb", "rpm", "appimage", "snap",
        "py", "pyc", "pyw", "pl", "rb", "php", "lua", "tcl", "applescript", "scpt", "vb", "class",
    )

    /** Sensitive-material extensions (private keys, keystores, certificates). */
    private val SENSITIVE_EXTENSIONS = setOf(
        "key", "pem", "crt", "cer", "der", "csr", "p7b", "p7c", "p7s", "p8", "pk8", "p12", "pfx", "jks", "keystore", "bks", "ppk", "gpg", "asc", "kdbx", "mobileprovision",
    )

    /** Whole-name matches for key material with no extension (SSH keys, known_hosts). */
    private val SENSITIVE_NAMES = setOf("id_rsa", "id_dsa", "id_ecdsa", "id_ed25519", "authorized_keys", "known_hosts", ".netrc")

    private val DANGEROUS_MIME = setOf(
        "application/vnd.android.package-archive",
        "application/x-msdownload", "application/x-msdos-program", "application/x-dosexec",
        "application/x-executable", "application/x-elf", "application/x-sharedlib", "application/x-mach-binary",
        "application/x-sh", "application/x-shellscript", "text/x-shellscript",
        "application/x-csh", "application/x-msi", "application/x-ms-installer",
        "application/java-archive", "application/x-java-archive", "application/java-vm",
        "application/x-bat", "application/bat",
        "application/javascript", "text/javascript", "application/x-javascript", "application/ecmascript",
        "text/x-python", "application/x-python-code",
        "text/x-perl", "application/x-perl", "application/x-php", "text/x-php",
        "application/x-ruby", "application/hta", "application/x-ms-shortcut",
        "application/vnd.microsoft.portable-executable", "application/x-apple-diskimage",
        "application/x-debian-package", "application/x-rpm", "application/x-redhat-package-manager",
    )

    private val SENSITIVE_MIME = setOf(
        "application/x-pem-file", "application/x-x509-ca-cert", "application/x-x509-user-cert",
        "application/pkix-cert", "application/pkcs8", "application/pkcs10", "application/x-pkcs12",
        "application/pkcs12", "application/x-pkcs7-certificates", "application/pkcs7-mime",
        "application/x-pkcs7-certreqresp", "application/pgp-keys", "application/x-java-keystore",
    )

    /** Extension → MIME table. In [normalizeMime] anything absent falls back to `application/octet-stream`. */
    private val EXTENSION_MIME: Map<String, String> = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp", "bmp" to "image/bmp", "heic" to "image/heic", "heif" to "image/heif",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg", "oga" to "audio/ogg", "opus" to "audio/ogg", "wav" to "audio/wav", "flac" to "audio/flac",
        "mp4" to "video/mp4", "m4v" to "video/mp4", "mov" to "video/quicktime", "webm" to "video/webm", "3gp" to "video/3gpp", "mkv" to "video/x-matroska",
        "pdf" to "application/pdf", "txt" to "text/plain", "csv" to "text/csv", "rtf" to "application/rtf",
        "doc" to "application/msword", "xls" to "application/vnd.ms-excel", "ppt" to "application/vnd.ms-powerpoint",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" to "application/vnd.oasis.opendocument.text", "ods" to "application/vnd.oasis.opendocument.spreadsheet", "odp" to "application/vnd.oasis.opendocument.presentation",
        "zip" to "application/zip", "7z" to "application/x-7z-compressed", "rar" to "application/vnd.rar",
    )

    /** Extensions that are documents even when the MIME type is missing or generic. */
    private val DOCUMENT_EXTENSIONS = setOf(
        "pdf", "txt", "csv", "rtf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "md",
    )

    // --- Sanitization -----------------------------------------------------------------------

    /** Clean a peer- or user-supplied name to a safe display name, or [fallback] when nothing is left. */
    fun sanitizeFileName(
        raw: String?,
        fallback: String = "file",
    ): String {
        // Both separators are stripped whatever the platform, so "a/b\\c.txt" leaves "c.txt".
        val noPath = (raw ?: "").substringAfterLast('/').substringAfterLast('\\')
        // After filtering, leading and trailing dots and whitespace are trimmed, so "
        // ..report.pdf. " becomes "report.pdf" and a name made only of dots falls back.
        val filtered =
            buildString {
                var i = 0
                while (i < noPath.length) {
                    // Walks code points, not chars, so a surrogate pair such as an emoji is kept
                    // or dropped whole.
                    val cp = noPath.codePointAt(i)
                    i += Character.charCount(cp)
                    // Drop: C0/C1 controls, DEL, every bidi formatting mark, BOM, forbidden path chars.
                    if (cp < 0x20 || cp == 0x7F) continue
                    // C1 control range.
                    if (cp in 0x80..0x9F) continue
                    if (cp in BIDI_CONTROLS) continue
                    // Only ASCII code points are compared; toChar() on a larger code point would
                    // truncate it and could falsely match a forbidden char.
                    if (cp < 0x80 && (FORBIDDEN_CHARS.indexOf(cp.toChar()) >= 0)) {
                        append('_')
                        continue
                    }
                    appendCodePoint(cp)
                }
            }.trim { ch -> ch == '.' || ch.isWhitespace() }
        if (filtered.isEmpty()) return fallback
        // The 120 limit counts UTF-16 chars, not code points.
        if (filtered.length <= 120) return filtered
        // Keeps the extension when shortening: a 200-char name ending ".pdf" becomes 116 stem
        // chars plus ".pdf", 120 in total, or fewer if the cut stem ends in dots or spaces. The
        // stem drops the whole extension, of which at most 16 chars (dot included) are kept.
        val ext = extensionOf(filtered)?.let { ".$it" } ?: ""
        val keep = ext.take(16)
        val stem = filtered.dropLast(ext.length).truncateCodePoints(120 - keep.length).trimEnd('.', ' ')
        return stem + keep
    }

    /**
     * Directional marks, embeddings, overrides and isolates, plus the BOM; an override can make a
     * displayed name read in a different order than its stored characters, disguising its real
     * extension.
     */
    private val BIDI_CONTROLS =
        setOf(
            0x200E, 0x200F, 0x061C, 0x202A, 0x202B, 0x202C, 0x202D, 0x202E,
            0x2066, 0x2067, 0x2068, 0x2069, 0xFEFF,
        )

    private fun String.truncateCodePoints(maxChars: Int): String {
        if (length <= maxChars) return this
        // Backs off one char when the cut would leave a lone high surrogate; maxChars 5 with a
        // pair at indices 4-5 gives 4 chars.
        val cut = if (maxChars > 0 && this[maxChars - 1].isHighSurrogate()) maxChars - 1 else maxChars
        return substring(0, cut)
    }

    /** Lowercase extension without the dot, or null when there is none. Dotfiles count as no extension. */
    fun extensionOf(name: String): String? {
        val dot = name.lastIndexOf('.')
        // No dot (-1) and a leading dot (".bashrc") give null, as does a trailing dot ("a.");
        // "x.tar.gz" gives "gz".
        if (dot <= 0 || dot == name.length - 1) return null
        return name.substring(dot + 1).lowercase(Locale.ROOT)
    }

    /** MIME type for the name's extension, or null when the extension is unknown. */
    fun mimeFromExtension(name: String): String? = extensionOf(name)?.let { EXTENSION_MIME[it] }

    /**
     * Never echo peer-provided MIME blindly: trim, strip parameters, force lowercase, and fall back
     * to the extension table (then octet-stream) when absent, generic, or malformed.
     */
    fun normalizeMime(
        mime: String?,
        name: String,
    ): String {
        // Parameters and case are dropped: "Text/Plain; charset=UTF-8" becomes "text/plain".
        val base = mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // Octet-stream counts as generic so the extension table can still name the type; a value
        // without '/' is treated as malformed.
        if (base.isNotEmpty() && base != "application/octet-stream" && base.contains('/')) return base
        return mimeFromExtension(name) ?: "application/octet-stream"
    }

    // --- Magic bytes ------------------------------------------------------------------------

    /**
     * Identify a file by its first bytes. Executable signatures are checked before archives.
     * Null or too short input is [Magic.UNKNOWN].
     */
    fun sniff(head: ByteArray?): Magic {
        if (head == null) return Magic.UNKNOWN
        // First match wins, so order matters wherever two signatures could both match.
        return when {
            // Only two bytes, so any file starting with "MZ" is classed as a PE executable.
            head.sniffAt(0, 0x4D, 0x5A) -> Magic.PE_EXECUTABLE // MZ
            head.sniffAt(0, 0x7F, 0x45, 0x4C, 0x46) -> Magic.ELF
            // Both byte orders, 32 and 64 bit, plus the 0xCAFEBABE fat header, which Java class
            // files also begin with, so those are classed as Mach-O too.
            head.sniffAt(0, 0xFE, 0xED, 0xFA, 0xCE) ||
                head.sniffAt(0, 0xFE, 0xED, 0xFA, 0xCF) ||
                head.sniffAt(0, 0xCE, 0xFA, 0xED, 0xFE) ||
                head.sniffAt(
                    0,
                    0xCF,
                    0xFA,
                    0xED,
                    0xFE,
                ) ||
                head.sniffAt(0, 0xCA, 0xFE, 0xBA, 0xBE) -> Magic.MACH_O
            head.sniffAscii(0, "dex\n") -> Magic.DEX
            head.sniffAscii(0, "#!") -> Magic.SHEBANG
            head.sniffAscii(0, "-----BEGIN") -> Magic.PEM
            head.sniffAt(0, 0xFE, 0xED, 0xFE, 0xED) -> {
                Magic.JKS // Legacy Java keystore.
            }

            // Local file header or empty-archive end record. APK, JAR and Office Open XML files
            // are ZIP containers too, so by content alone they are only an archive; the name and
            // MIME checks catch them.
            head.sniffAt(0, 0x50, 0x4B, 0x03, 0x04) || head.sniffAt(0, 0x50, 0x4B, 0x05, 0x06) -> {
                Magic.ZIP
            }

            head.sniffAscii(0, "%PDF-") -> Magic.PDF
            head.sniffAt(0, 0x89, 0x50, 0x4E, 0x47) -> Magic.PNG
            head.sniffAt(0, 0xFF, 0xD8, 0xFF) -> Magic.JPEG
            head.sniffAscii(0, "GIF8") -> Magic.GIF
            // Bytes 4-7 of a RIFF file hold its size; the form type sits at offset 8.
            head.sniffAscii(0, "RIFF") && head.sniffAscii(8, "WEBP") -> Magic.WEBP
            head.sniffAscii(0, "RIFF") && head.sniffAscii(8, "WAVE") -> Magic.WAV
            // "BM" is only two bytes; requiring a full 14-byte file header cuts false matches.
            head.sniffAscii(0, "BM") && head.size >= 14 -> Magic.BMP
            head.sniffAscii(0, "ID3") -> Magic.MP3
            // MPEG audio frame sync, eleven set bits (0xFF, then the top three bits of the next
            // byte), for MP3 files without an ID3 tag.
            head.size >= 2 && (head[0].toInt() and 0xFF) == 0xFF && (head[1].toInt() and 0xE0) == 0xE0 -> Magic.MP3
            head.sniffAscii(0, "OggS") -> Magic.OGG
            head.sniffAscii(0, "fLaC") -> Magic.FLAC
            // ftyp follows the 4-byte box size.
            head.sniffAscii(4, "ftyp") -> Magic.MP4 // ISO BMFF (m4a/mp4/mov share the box).
            else -> Magic.UNKNOWN
        }
    }

    /** True when this array at [offset] holds the [expected] byte values. */
    private fun ByteArray.sniffAt(
        offset: Int,
        vararg expected: Int,
    ): Boolean {
        // Too short input gives a plain false, never an out-of-bounds read.
        if (size < offset + expected.size) return false
        // Bytes are signed; masking makes 0xFE compare as 254 rather than -2.
        return expected.indices.all { (this[offset + it].toInt() and 0xFF) == expected[it] }
    }

    private fun ByteArray.sniffAscii(
        offset: Int,
        text: String,
    ): Boolean {
        val expected = text.map { it.code }.toIntArray()
        return sniffAt(offset, *expected)
    }

    // --- Classification ---------------------------------------------------------------------

    /** MIME types classified as images. */
    private val RENDERABLE_IMAGE_MIME =
        setOf(
            "image/jpeg",
            "image/png",
            "image/gif",
            "image/webp",
            "image/bmp",
            "image/heic",
            "image/heif",
        )

    private val PLAYABLE_AUDIO_MIME =
        setOf(
            "audio/mpeg",
            "audio/mp3",
            "audio/mp4",
            "audio/x-m4a",
            "audio/m4a",
            "audio/aac",
            "audio/ogg",
            "audio/opus",
            "audio/wav",
            "audio/x-wav",
            "audio/wave",
            "audio/flac",
            "audio/x-flac",
            "audio/3gpp",
            "audio/amr",
        )

    /**
     * Expects a normalized MIME (lowercase, no parameters), since image and audio matching is
     * exact. Image and audio win over the document rules; an unlisted type such as "audio/midi"
     * falls to OTHER unless the extension says document.
     */
    fun kindOf(
        mime: String,
        name: String,
    ): MediaKind {
        val ext = extensionOf(name)
        return when {
            mime in RENDERABLE_IMAGE_MIME -> MediaKind.IMAGE
            mime in PLAYABLE_AUDIO_MIME -> MediaKind.AUDIO
            mime.startsWith("video/") -> MediaKind.VIDEO
            // The extension test lets a ".md" or ".docx" with an octet-stream MIME still count as
            // a document.
            mime == "application/pdf" ||
                mime.startsWith("text/") ||
                ext in DOCUMENT_EXTENSIONS ||
                mime.startsWith("application/vnd.openxmlformats") ||
                mime.startsWith("application/vnd.oasis") ||
                mime.startsWith("application/vnd.ms-") ||
                mime == "application/msword" -> {
                MediaKind.DOCUMENT
            }

            else -> MediaKind.OTHER
        }
    }

    // --- Policy gates -----------------------------------------------------------------------

    /**
     * Block reason for a name/MIME/content triple, or null when none of them is blocked.
     * Dangerous or sensitive names and declared types are checked first, then the sniffed
     * content, then whether the content family fits the declared image or audio kind.
     *
     * Size and emptiness are left to the caller.
     */
    fun blockReasonForType(
        name: String,
        mime: String?,
        head: ByteArray? = null,
    ): BlockReason? {
        // Checks run on the sanitized name, the one that will be displayed, so a path prefix or
        // control char cannot hide the real extension.
        val safeName = sanitizeFileName(name)
        val lowerName = safeName.lowercase(Locale.ROOT)
        val ext = extensionOf(safeName)
        val declared = normalizeMime(mime, safeName)
        val magic = sniff(head)
        return when {
            // Executables and installers, by name or by declared type.
            ext in DANGEROUS_EXTENSIONS || declared in DANGEROUS_MIME -> {
                BlockReason.DANGEROUS_TYPE
            }

            // Sanitizing trims a leading dot, so ".netrc" is looked up as "netrc" with its dot put back.
            ext in SENSITIVE_EXTENSIONS || lowerName in SENSITIVE_NAMES || ".$lowerName" in SENSITIVE_NAMES ||
                declared in SENSITIVE_MIME -> {
                BlockReason.SENSITIVE_KEY
            }

            // Real content can be dangerous even when every name and MIME looks harmless.
            magic == Magic.PE_EXECUTABLE ||
                magic == Magic.ELF ||
                magic == Magic.MACH_O ||
                magic == Magic.DEX ||
                magic == Magic.SHEBANG -> {
                BlockReason.DANGEROUS_TYPE
            }

            magic == Magic.PEM || magic == Magic.JKS -> {
                BlockReason.SENSITIVE_KEY
            }

            else -> {
                // Content-type mismatch: real bytes disagree with the declared kind. Only judged
                // when the bytes are identified at all.
                val kind = kindOf(declared, safeName)
                // A null family (UNKNOWN, or no head) skips the mismatch check.
                val family = magic.family
                when {
                    family == null -> null
                    // "mp4" is accepted for HEIC/HEIF images, which use the same ISO BMFF ftyp box.
                    kind == MediaKind.IMAGE && family != "image" &&
                        (family != "mp4" || declared !in setOf("image/heic", "image/heif")) -> BlockReason.CONTENT_MISMATCH
                    // "mp4" is accepted for audio since m4a files share the ISO BMFF ftyp
                    // signature.
                    kind == MediaKind.AUDIO && family != "audio" && family != "mp4" -> {
                        BlockReason.CONTENT_MISMATCH
                    }

                    // Other kinds have no content check.
                    else -> null
                }
            }
        }
    }

    /**
     * Upload check: [blockReasonForType], then emptiness, then size. Null or short head bytes
     * skip the content check.
     */
    fun checkUpload(
        rawName: String?,
        mime: String?,
        size: Long?,
        head: ByteArray?,
        maxBytes: Long = 25L * 1024 * 1024,
    ): PolicyVerdict {
        val name = sanitizeFileName(rawName)
        // A type block wins over EMPTY or TOO_LARGE.
        blockReasonForType(name, mime, head)?.let { return PolicyVerdict.Blocked(it) }
        // A null size means unknown and passes both size checks.
        if (size != null && size <= 0) return PolicyVerdict.Blocked(BlockReason.EMPTY)
        // The default is 25 MiB = 26,214,400 bytes; exactly that size is allowed.
        if (size != null && size > maxBytes) return PolicyVerdict.Blocked(BlockReason.TOO_LARGE)
        // The verdict carries the normalized MIME and sanitized name, never the raw inputs.
        val declared = normalizeMime(mime, name)
        val kind = kindOf(declared, name)
        return PolicyVerdict.Allowed(name, declared, kind)
    }
}
