/*
 * Clears a room's notification from the tray by passing the platform cancel call to
 * cancelRoomNotification. Any exception is swallowed, so callers never fail.
 */
package com.galrinia.chat.push

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Android-bound wrapper over the pure cancel logic in [cancelRoomNotification]. */
object RoomNotifications {
    fun clear(context: Context, roomId: String) {
        try {
            val nm = NotificationManagerCompat.from(context)
            cancelRoomNotification(roomId, NotificationCanceller { nm.cancel(it) })
        } catch (_: Exception) {
            // Best-effort.
        }
    }
}
