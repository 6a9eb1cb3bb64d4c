package com.galrinia.chat.ui

import com.galrinia.chat.call.VoiceCall

/** Filas de la lista de la conversación: separador de fecha, mensaje o llamada. */
sealed class ConversationItem {
    /**
     * The label is shown as given; this row carries no date value.
     */
    data class DateDivider(val label: String) : ConversationItem()
    data class MessageItem(val message: ChatMessage) : ConversationItem()
    data class CallItem(val call: VoiceCall) : ConversationItem()
}
