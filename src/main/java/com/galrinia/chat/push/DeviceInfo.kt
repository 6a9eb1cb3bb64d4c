package com.galrinia.chat.push

import android.os.Build
import org.json.JSONObject

/**
 * The few non-identifying Android hardware fields the push token is registered
 * with.
 *
 * Anything missing or oversized is simply omitted. Everything here comes from
 * [android.os.Build].
 */
data class DeviceInfo(
    val manufacturer: String?,
    val brand: String?,
    val model: String?,
    val osRelease: String?,
    val sdkInt: Int?,
) {
    /**
     * Serializes to a `device` JSON object, omitting any field that is null.
     * May return an empty object if every field is absent.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        // Only non-null fields are written, so a fully absent device serializes as {}.
        manufacturer?.let { put("manufacturer", it) }
        brand?.let { put("brand", it) }
        model?.let { put("model", it) }
        osRelease?.let { put("os_release", it) }
        sdkInt?.let { put("sdk_int", it) }
    }

    companion object {
        /** Capture the live [Build] fields. */
        fun current(): DeviceInfo = from(
            manufacturer = Build.MANUFACTURER,
            brand = Build.BRAND,
            model = Build.MODEL,
            osRelease = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
        )

        /**
         * Strings are cleaned with caps of 64, or 32 for the release; an SDK level outside 1..1000
         * is dropped as null.
         */
        fun from(
            manufacturer: String?,
            brand: String?,
            model: String?,
            osRelease: String?,
            sdkInt: Int,
        ): DeviceInfo = DeviceInfo(
            manufacturer = clean(manufacturer, MAX_TEXT_LEN),
            brand = clean(brand, MAX_TEXT_LEN),
            model = clean(model, MAX_TEXT_LEN),
            osRelease = clean(osRelease, MAX_RELEASE_LEN),
            sdkInt = if (sdkInt in 1..1000) sdkInt else null,
        )

        /**
         * Collapses whitespace, drops control characters and trims; empty,
         * over-long or "unknown" values become null.
         */
        internal fun clean(value: String?, maxLen: Int): String? {
            if (value == null) return null
            // Whitespace runs become one space before control characters are removed, so tabs and
            // newlines turn into spaces rather than vanishing: "  Pixel\t 7\n" becomes "Pixel 7".
            val cleaned = value
                .replace(Regex("\\s+"), " ")
                .filterNot(Char::isISOControl)
                .trim()
            // Length is checked after cleaning, and an over-long value is dropped, not truncated.
            if (cleaned.isEmpty() || cleaned.length > maxLen) return null

            // Matched after trimming and ignoring case, so " Unknown " also becomes null.
            return if (cleaned.equals(UNKNOWN, ignoreCase = true)) null else cleaned
        }

        private const val UNKNOWN = "unknown"
        const val MAX_TEXT_LEN = 64
        const val MAX_RELEASE_LEN = 32
    }
}
