package com.galrinia.chat.ui

import com.galrinia.chat.net.Member
import com.galrinia.chat.net.MemberMutationResult
import com.galrinia.chat.net.MemberRequest
import com.galrinia.chat.net.MembersResult

// Drives one member mutation (add / remove / promote / demote) plus the follow-up member-list
// re-fetch, and returns the re-fetched list as part of the outcome.
//
//  * busy lock: a second mutation while one is running returns Busy instead of running;
//  * the re-fetch only supplies the member list, except that an unauthorized re-fetch ends
//    the session;
//  * the re-fetched list is returned as data.
class MemberActionRunner(
    private val mutate: suspend (MemberRequest) -> MemberMutationResult,
    private val reload: suspend () -> MembersResult
) {
    var busy = false
        private set

    sealed class Outcome {
        data object Busy : Outcome()
        data object SessionExpired : Outcome()
        // null when the follow-up re-fetch failed.
        data class Done(val members: List<Member>?) : Outcome()
        /**
         * As with Done, members is null when the re-fetch was forbidden or errored.
         */
        data class Failed(val reason: Reason, val members: List<Member>?) : Outcome()
    }

    enum class Reason {
        INVALID,
        FORBIDDEN,
        CONFLICT,
        NOT_FOUND,
        NETWORK
    }

    // Exceptions from mutate or reload propagate; the busy flag is cleared either way.
    suspend fun run(request: MemberRequest): Outcome {
        if (busy) return Outcome.Busy
        busy = true
        try {
            val status = mutate(request)
            // An unauthorized mutation ends the session at once, without the re-fetch.
            if (status == MemberMutationResult.Unauthorized) return Outcome.SessionExpired
            // The re-fetch runs after failed mutations too, so Failed also carries the current
            // list.
            val reloaded = reload()
            val members =
                when (reloaded) {
                    is MembersResult.Ok -> reloaded.members
                    // Ends the session even when the mutation itself succeeded; the finally block
                    // still clears busy.
                    MembersResult.Unauthorized -> return Outcome.SessionExpired
                    is MembersResult.Forbidden, is MembersResult.Error -> null
                }
            return when (status) {
                MemberMutationResult.Ok -> Outcome.Done(members)
                MemberMutationResult.BadRequest -> Outcome.Failed(Reason.INVALID, members)
                MemberMutationResult.Forbidden -> Outcome.Failed(Reason.FORBIDDEN, members)
                MemberMutationResult.Conflict -> Outcome.Failed(Reason.CONFLICT, members)
                MemberMutationResult.NotFound -> Outcome.Failed(Reason.NOT_FOUND, members)
                // Unauthorized is already handled above.
                MemberMutationResult.Unauthorized, is MemberMutationResult.Error ->
                    Outcome.Failed(Reason.NETWORK, members)
            }
        } finally {
            busy = false
        }
    }
}
