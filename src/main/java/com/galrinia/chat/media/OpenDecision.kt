package com.galrinia.chat.media

/** What [FileOpen.decide] allows for a saved file. */
sealed class OpenDecision {
    data object InvalidUri : OpenDecision()
    data object Blocked : OpenDecision()
    data class Allowed(val mimeType: String) : OpenDecision()
}
