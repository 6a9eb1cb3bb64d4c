package com.galrinia.chat.push

/** Android string resources backing only stable push copy/sentinels. Dynamic text (author/content) stays data. */
internal class NotificationLabels(
    val appName: String,
    val groupFallback: String,
    val generic: String,
)
