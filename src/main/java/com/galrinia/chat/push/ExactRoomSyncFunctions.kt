package com.galrinia.chat.push

import com.galrinia.chat.net.Room

/**
 * Notification id used when the payload carries no room, so a follow-up for the
 * same generic notification updates it in place rather than duplicating it.
 */
const val GENERIC_NOTIFICATION_ID = 0

/**
 * Suspend the gateway room lookup until it returns a non-retryable answer or the
 * [policy] retry budget is spent. A retryable result is retried after the delay
 * the policy gives for the attempt and the elapsed time; a non-retryable result
 * is returned immediately. [sleep]/[clock] are injected so the schedule is
 * deterministic and time-free under test.
 */
suspend fun lookupRoomWithRetry(
    policy: RoomLookupPolicy,
    clock: () -> Long,
    sleep: suspend (Long) -> Unit,
    lookup: suspend () -> RoomLookup,
): RoomLookup {
    val started = clock()
    var attempt = 0
    // The first call is attempt 0, so the policy sees the number of retries already made.
    var result = lookup()
    while (result.retryable) {
        // A null delay means the budget is spent, so the last retryable result is returned as-is.
        // Elapsed time counts from before the first lookup.
        val delay = policy.nextDelayMs(attempt, clock() - started) ?: return result
        sleep(delay)
        attempt++
        result = lookup()
    }
    return result
}

/**
 * True when the sync targets the room the user is already looking at in a
 * foreground app, so the exact-room notification should be suppressed. Falls
 * back to the payload's room id when no target room id is set.
 */
fun SyncPayload?.isVisibleConversation(
    visibleRoomId: String?,
    appForeground: Boolean,
): Boolean {
    val target = this?.roomId
    if (target == null && this?.room == null) return false
    // With no target room id and no payload room id, nothing can match the visible room.
    val roomId = target ?: this?.room?.id ?: return false
    // A background app never suppresses, even when the room ids match.
    return appForeground && visibleRoomId != null && roomId == visibleRoomId
}

/**
 * Stable notification id for the same room so repeat syncs for one room update
 * its single notification in place.
 */
fun SyncPayload?.notificationId(): Int =
    this?.room?.id?.let { roomNotificationId(it) } ?: GENERIC_NOTIFICATION_ID

/**
 * Stable notification id for a [roomId]. Shared by [SyncPayload.notificationId]
 * and any other caller keyed by room id so both address the same notification.
 */
fun roomNotificationId(roomId: String): Int = roomId.hashCode()
