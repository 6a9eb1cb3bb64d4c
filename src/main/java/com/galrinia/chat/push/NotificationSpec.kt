package com.galrinia.chat.push

/**
 * Типизированное описание уведомления, отделённое от Android Builder и рендеринга Bitmap.
 * [publicTitle] / [publicText] — текст для публичной (lock-screen) версии уведомления.
 */
internal data class NotificationSpec(
    val notificationId: Int,
    val title: String,
    val text: String,
    /** Сообщение для MessagingStyle, если есть. */
    val message: MessagePreview?,
    val conversationTitle: String,
    val isGroup: Boolean,
    /** Аватар беседы. */
    val avatar: AvatarSpec?,
    /** Аватар отправителя сообщения. */
    val senderAvatar: AvatarSpec?,
    val roomId: String?,
    val roomType: String?,
    /** Заголовок и текст публичной версии уведомления. */
    val publicTitle: String,
    val publicText: String,
)
