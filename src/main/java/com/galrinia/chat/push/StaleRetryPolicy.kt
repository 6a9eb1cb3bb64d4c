/*
 * Decides the wait before retrying a STALE delivery. Unlike the room-lookup ladder, the margin
 * kept free grows with the duration of the last round.
 */
package com.galrinia.chat.push

/**
 * Retry spacing for STALE advisories: a fixed ladder of positive delays,
 * cut off once a retry plus its safety margin would exceed the budget.
 */
class StaleRetryPolicy(
    private val backoffMs: List<Long> = listOf(1_000L, 2_000L, 4_000L),
    private val budgetMs: Long = 40_000L,
    private val reserveMs: Long = 5_000L
) {
    init {
        require(backoffMs.all { it > 0L }) { "backoff must be positive" }
    }

    /**
     * Wait before the retry numbered `retriesDone + 1`, or null when this
     * delivery should give up.
     *
     * [lastRoundMs] is how long the previous round took; the margin kept
     * free after the delay is the larger of it and the reserve.
     */
    fun nextDelayMs(
        retriesDone: Int,
        elapsedMs: Long,
        lastRoundMs: Long = 0L
    ): Long? {
        val delay = backoffMs.getOrNull(retriesDone) ?: return null
        val margin = maxOf(reserveMs, lastRoundMs)
        // With the defaults, retriesDone 2 at 30,000 ms elapsed with a 6,000 ms last round gives
        // 30,000 + 4,000 + 6,000 = 40,000, so 4,000 is returned. A fourth retry always gets null.
        return delay.takeIf { elapsedMs + it + margin <= budgetMs }
    }
}
