/*
 * Decides the wait before another room lookup from the number of retries done and the time already
 * spent.
 */
package com.galrinia.chat.push

/**
 * Retry spacing for the room-id lookup in the push path: a fixed ladder of
 * delays, cut off once a retry plus the reserve would exceed the budget.
 */
class RoomLookupPolicy(
    private val backoffMs: List<Long> = listOf(500L, 1_000L, 2_000L),
    private val budgetMs: Long = 10_000L,
    private val reserveMs: Long = 5_000L
) {
    /** Wait before the retry numbered `retriesDone + 1`, or null when no
     * further retry fits. */
    fun nextDelayMs(retriesDone: Int, elapsedMs: Long): Long? {
        // With the defaults, retry 2 after 4,000 ms elapsed fits exactly (4,000 + 1,000 + 5,000 =
        // 10,000). After 4,001 ms it returns null.
        val delay = backoffMs.getOrNull(retriesDone) ?: return null
        return delay.takeIf { elapsedMs + it + reserveMs <= budgetMs }
    }
}
