package com.galrinia.chat.media

/** Result of the [FilePolicy] upload check. */
sealed class PolicyVerdict {
    /**
     * PickedFile exposes safeName and mimeType in place of the provider's raw name and type.
     */
    data class Allowed(val safeName: String, val mimeType: String, val kind: MediaKind) : PolicyVerdict()
    data class Blocked(val reason: BlockReason) : PolicyVerdict()
}
