package com.galrinia.chat.push

/**
 * Classified outcome of one sync observation attempt.
 */
sealed class SyncObservation<out P> {
    /** The fetched result; a stale one is folded by [resolveExhausted]. */
    abstract val result: PushEventProcessor.SyncResult<P>

    /** A result that needs no further observation. */
    data class Fresh<out P>(override val result: PushEventProcessor.SyncResult<P>) : SyncObservation<P>()

    /**
     * A result that is re-observed by [observeUntilFresh] until it is fresh or the retry policy
     * gives up.
     */
    data class Stale<out P>(override val result: PushEventProcessor.SyncResult<P>) : SyncObservation<P>()

    /** A failed observation; it is not retried. */
    data class Failed<out P>(override val result: PushEventProcessor.SyncResult<P>) : SyncObservation<P>()
}
