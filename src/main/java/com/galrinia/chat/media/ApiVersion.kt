package com.galrinia.chat.media

/** Pure numeric version-gating helpers. */
object ApiVersion {

    /** Minimum version that supports multipart. */
    val MULTIPART_MIN: List<Int> = listOf(1, 6, 1)

    /** Parse "major.minor.patch[…]"; null if malformed. Non-digit tail of a part dropped (6-beta → 6). */
    fun parse(v: String?): List<Int>? {
        // A null version is unparseable, so supportsMultipart reports null rather than false.
        if (v == null) return null
        val raw = v.trim().split('.')
        val parts = raw.map { p ->
            val i = p.indexOfFirst { !it.isDigit() }
            if (i >= 0) p.substring(0, i) else p
        }
        // An empty part rejects inputs like "1..6", a blank string, or a part with no leading
        // digits such as "beta".
        if (parts.isEmpty() || parts.any { it.isEmpty() }) return null
        // One part too large for Int makes the whole parse null.
        return parts.map { it.toIntOrNull() ?: return null }
    }

    /** Compare two parsed versions; missing components are 0 ("1.6" == "1.6.0"). */
    fun compare(a: List<Int>, b: List<Int>): Int {
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            // Only the sign matters: [1,6] vs [1,6,1] gives 0 - 1 = -1, so "1.6" is below the
            // minimum.
            val d = (a.getOrElse(i) { 0 }) - (b.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /** True if version >= minimum; null if version cannot be parsed. */
    fun supportsMultipart(v: String?): Boolean? =
        parse(v)?.let { compare(it, MULTIPART_MIN) >= 0 }
}
