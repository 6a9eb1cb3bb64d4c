package com.galrinia.chat.push

/**
 * Сообщение для MessagingStyle-уведомления.
 */
data class MessagePreview(
    val senderName: String,
    /**
     * userId отправителя — для per-sender аватара. null, если отправитель неизвестен.
     */
    val senderUserId: String?,
    val body: String,
    val text: String,
)
