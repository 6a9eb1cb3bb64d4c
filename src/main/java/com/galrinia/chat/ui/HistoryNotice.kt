package com.galrinia.chat.ui

/** Notice about a problem loading the room history. */
internal sealed class HistoryNotice {
    /** Room history is not supported. */
    object NotSupported : HistoryNotice()

    /** Loading the room history failed; [detail] describes the failure. */
    data class Error(val detail: String) : HistoryNotice()
}
