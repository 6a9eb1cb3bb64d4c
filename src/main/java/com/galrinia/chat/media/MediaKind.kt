package com.galrinia.chat.media

/** How an attachment is shown and handled, as [FilePolicy.kindOf] classifies it. */
enum class MediaKind { IMAGE, AUDIO, VIDEO, DOCUMENT, OTHER }
