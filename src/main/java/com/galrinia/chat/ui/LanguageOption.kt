package com.galrinia.chat.ui

/**
 * App language choice. [SYSTEM] has no tag and follows the device language; the others carry a
 * BCP-47 language tag.
 */
internal enum class LanguageOption(val tag: String?) {
    SYSTEM(null),
    VI("vi"),
    EN("en"),
    /**
     * Chinese uses a region-qualified tag, unlike the other options.
     */
    ZH("zh-CN"),
}
