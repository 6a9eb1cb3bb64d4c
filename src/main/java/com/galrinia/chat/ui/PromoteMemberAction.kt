/*
 * Sends a promote request for one room member as soon as it is invoked, with no confirmation step,
 * unlike the demote and remove actions. It builds the request from the room id and the member's
 * user id, then passes it to runAction with the busy flag, message texts, session-expiry callback
 * and member list state.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.galrinia.chat.net.Member
import com.galrinia.chat.net.MemberRequests
import com.galrinia.chat.net.Room

import kotlinx.coroutines.CoroutineScope

class PromoteMemberAction(
    private val room: Room,
    private val member: Member,
    private val runner: MemberActionRunner,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val updatedText: String,
    private val refreshFailedText: String,
    private val texts: Map<MemberActionRunner.Reason, String>,
    private val onSessionExpired: () -> Unit,
    private val members: MutableState<List<Member>>,
    private val membersError: MutableState<Int?>,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {

    override fun invoke() {
        // The request is built again on each invocation from the room and member captured at
        // construction.
        runAction(
            runner, scope, busy, updatedText, refreshFailedText,
            texts, onSessionExpired, members, membersError, snackbarHostState,
            MemberRequests.promote(room.id, member.userId),
        )
    }
}
