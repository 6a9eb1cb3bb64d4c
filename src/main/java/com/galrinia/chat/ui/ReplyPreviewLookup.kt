package com.galrinia.chat.ui

/** Resolves quoted reply previews against the visible stream. */
internal class ReplyPreviewLookup(
    private val displayed: List<ChatMessage>,
) : (String) -> ReplyPreview? {
    /**
     * Lookups search only the displayed list captured at construction.
     */
    override fun invoke(id: String): ReplyPreview? =
        replyPreviewFor(id, displayed)
}
