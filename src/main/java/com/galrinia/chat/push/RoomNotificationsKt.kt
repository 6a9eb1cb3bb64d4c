/*
 * Contains no Android calls. The notification id comes from roomNotificationId, and the actual
 * cancel goes through the supplied NotificationCanceller.
 */
@file:JvmName("RoomNotificationsKt")

package com.galrinia.chat.push

/**
 * Cancel this room's notification, unless the room id is blank or maps to 0
 * or the reserved id 23057. Returns whether a cancel was issued.
 */
fun cancelRoomNotification(
    roomId: String,
    canceller: NotificationCanceller
): Boolean {
    if (roomId.isBlank()) return false
    val id = roomNotificationId(roomId)
    if (id == 0 || id == 23057) return false
    canceller.cancel(id)
    return true
}
