package com.galrinia.chat.push

import com.galrinia.chat.telemetry.StageReason
import com.galrinia.chat.telemetry.TelemetryStage
import java.util.concurrent.CancellationException

/**
 * Drives the side effects of one push event after it was received: sync,
 * decision, posting and the terminal telemetry stage.
 *
 * **Sync is strictly sequenced before the decision**, which receives the sync
 * result.
 *
 * Terminality vs retry:
 * - suppressed/posted stages are terminal;
 * - a post failure is **retryable** until the last attempt, where it
 *   terminates as `NOTIFICATION_SUPPRESSED`.
 */
class PushEventProcessor<P>(
    private val isTerminal: () -> Boolean,
    private val markTerminal: () -> Unit,
    private val record: (stage: TelemetryStage, reason: StageReason?) -> Unit,
    /** Checked before the sync and again after it; when false the event is
     *  marked terminal and nothing is posted. */
    private val stillActive: () -> Boolean,
    private val sync: suspend () -> SyncResult<P>,
    private val decide: suspend (SyncResult<P>) -> Decision,
    private val post: (SyncResult<P>) -> PostResult,
) {
    /**
     * [failure] is set when the sync could not be confirmed.
     */
    data class SyncResult<out P>(val payload: P?, val failure: StageReason?)

    sealed class Decision {
        data class Suppress(val reason: StageReason?) : Decision()
        object Post : Decision()
    }

    sealed class PostResult {
        object Posted : PostResult()
        object Failed : PostResult()
        data class Blocked(val reason: StageReason) : PostResult()
    }

    enum class Outcome { DONE, DUPLICATE, RETRY, ABORTED }

    suspend fun process(isLastAttempt: Boolean): Outcome {
        // Already-terminal events return before any telemetry is recorded or the sync runs.
        if (isTerminal()) return Outcome.DUPLICATE
        // An inactive event is terminated without recording anything.
        if (!stillActive()) {
            markTerminal()
            return Outcome.ABORTED
        }
        record(TelemetryStage.SYNC_STARTED, null)
        val result = try {
            sync()
        } catch (unexpected: CancellationException) {
            throw unexpected
        } catch (unexpected: Exception) {
            // Any unexpected failure counts as an uncertain sync, never a success
            // and never a crash.
            SyncResult(null, StageReason.UNKNOWN)
        }
        // Success is judged by failure alone; a null payload with no failure still counts as
        // succeeded.
        if (result.failure == null) {
            record(TelemetryStage.SYNC_SUCCEEDED, null)
        } else {
            record(TelemetryStage.SYNC_FAILED, result.failure)
        }
        // Re-checked after the sync was awaited; an inactive event is never posted.
        if (!stillActive()) {
            markTerminal()
            return Outcome.ABORTED
        }
        // The decision runs for failed syncs too and receives the result with its failure reason.
        return when (val decision = decide(result)) {
            is Decision.Suppress -> finish(TelemetryStage.NOTIFICATION_SUPPRESSED, decision.reason)
            Decision.Post -> when (val posted = post(result)) {
                PostResult.Posted -> finish(TelemetryStage.NOTIFICATION_POSTED, null)
                is PostResult.Blocked -> finish(TelemetryStage.NOTIFICATION_SUPPRESSED, posted.reason)
                // A non-final failure records no stage and leaves the event non-terminal, so the
                // next attempt runs the sync again and records SYNC_STARTED anew.
                PostResult.Failed ->
                    if (isLastAttempt) finish(TelemetryStage.NOTIFICATION_SUPPRESSED, StageReason.UNKNOWN)
                    else Outcome.RETRY
            }
        }
    }

    /**
     * The stage is recorded before the event is marked terminal; every path returning DONE goes
     * through here.
     */
    private fun finish(stage: TelemetryStage, reason: StageReason?): Outcome {
        record(stage, reason)
        markTerminal()
        return Outcome.DONE
    }
}
