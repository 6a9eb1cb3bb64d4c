package com.galrinia.chat.push

/**
 * Runs [observe] for `attempt = 0, 1, …` until the returned observation is not [SyncObservation.Stale],
 * or until [policy] gives up.
 */
suspend fun <P> observeUntilFresh(
    policy: StaleRetryPolicy,
    clock: () -> Long,
    sleep: suspend (Long) -> Unit,
    onRetry: (Int) -> Unit = {},
    observe: suspend (attempt: Int) -> SyncObservation<P>,
): SyncObservation<P> {
    val startedAt = clock()
    var attempt = 0
    var previousAttemptAt = clock()
    var observation = observe(attempt)
    while (observation is SyncObservation.Stale) {
        val now = clock()
        // A null delay ends the loop, and the last Stale observation is returned as is.
        val delay = policy.nextDelayMs(
            retriesDone = attempt,
            elapsedMs = now - startedAt,
            lastRoundMs = now - previousAttemptAt,
        ) ?: break
        // Reports the number of the attempt about to run, before the sleep.
        onRetry(attempt + 1)
        sleep(delay)
        attempt += 1
        // Stamped after the sleep and right before observing, so the next
        // lastRoundMs covers this observe call. For example, an attempt at 100 that
        // returns stale at 350 gives 250.
        previousAttemptAt = clock()
        observation = observe(attempt)
    }
    return observation
}

/**
 * Folds a terminal observation back into a [PushEventProcessor.SyncResult]. A result that is
 * still stale after the retry budget has its payload mapped through [exhausted] and carries no
 * new data.
 */
fun <P> SyncObservation<P>.resolveExhausted(exhausted: (P?) -> P): PushEventProcessor.SyncResult<P> =
    when (this) {
        is SyncObservation.Stale -> PushEventProcessor.SyncResult(exhausted(result.payload), failure = null)
        is SyncObservation.Fresh -> result
        is SyncObservation.Failed -> result
    }
