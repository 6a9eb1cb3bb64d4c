package com.galrinia.chat.media

/** Parsed attachment descriptor from an attachmentAdded configuration form. */
data class AttachmentMeta(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long?,
    val area: String?,
) {
    /**
     * Computed on each read, so it always follows the current name and mime type.
     */
    val kind: MediaKind get() = FilePolicy.kindOf(mimeType, name)
    val blockReason: BlockReason? get() = FilePolicy.blockReasonForType(name, mimeType)
}
