package com.galrinia.chat.media

/** Why a media operation failed; carried by the Failed outcome of each result type. */
sealed class MediaError {
    data object Unauthorized : MediaError()
    data object Forbidden : MediaError()
    data object NotFound : MediaError()
    data object TooLarge : MediaError()

    /** The picked file changed while it was being uploaded. */
    data object SourceChanged : MediaError()

    /** Any other HTTP refusal, with its status code. */
    data class Rejected(val code: Int) : MediaError()

    /** Transport or local I/O failure; [detail] names its cause. */
    data class Network(val detail: String) : MediaError()
}
