/*
 * Contains no Android calls. The notification id comes from roomNotificationId, and the actual
 * cancel goes through the supplied NotificationCanceller.
 */

package com.galrinia.chat.push

/**
 * Cancel this room's notification, unless the room id is blank or maps to
 * [GENERIC_NOTIFICATION_ID] or the reserved [PushSyncWorker.SYNC_FOREGROUND_ID].
 * Returns whether a cancel was issued.
 */
fun cancelRoomNotification(
    roomId: String,
    canceller: NotificationCanceller
): Boolean {
    if (roomId.isBlank()) return false
    val id = roomNotificationId(roomId)
    if (id == GENERIC_NOTIFICATION_ID || id == PushSyncWorker.SYNC_FOREGROUND_ID) return false
    canceller.cancel(id)
    return true
}
