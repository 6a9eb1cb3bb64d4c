/*
 * Renders the confirm button of a pending remove or demote dialog. A click clears the dialog state
 * and then hands the matching member request to runAction. The button is disabled while busy is
 * true. The click handler is remembered, so it is rebuilt only when one of its keyed inputs
 * changes.
 */
package com.galrinia.chat.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galrinia.chat.net.Member
import com.galrinia.chat.net.MemberRequests
import com.galrinia.chat.net.Room
import kotlinx.coroutines.CoroutineScope
import com.galrinia.chat.R
import androidx.compose.ui.res.stringResource
import androidx.compose.material3.Text

// Confirm button of the pending remove/demote dialog: closes the dialog and
// runs the matching member request.
internal class RoomInfoScreenConfirmButton(
    private val runner: MemberActionRunner,
    private val scope: CoroutineScope,
    private val members: MutableState<List<Member>>,
    private val membersError: MutableState<Int?>,
    private val updatedText: String,
    private val refreshFailedText: String,
    private val texts: Map<MemberActionRunner.Reason, String>,
    private val onSessionExpired: () -> Unit,
    private val pending: PendingConfirm,
    private val room: Room,
    private val busy: MutableState<Boolean>,
    private val confirm: MutableState<PendingConfirm?>,
    private val snackbarHostState: SnackbarHostState
) {

    @Composable
    operator fun invoke() {
        // The button stays disabled while busy.value is true, which blocks a second confirm during
        // a running action.
        val enabled = !busy.value
        // The keys leave out busy, confirm and snackbarHostState, so replacing those holders does
        // not rebuild the handler. Their current values are read when the click happens.
        val onClick: () -> Unit = remember(
            runner,
            scope,
            members,
            membersError,
            updatedText,
            refreshFailedText,
            texts,
            onSessionExpired,
            pending,
            room
        ) {
            // Setting confirm.value to null first closes the dialog before the request starts. The
            // request itself is built at click time from room.id and pending.member.userId.
            val lambda: () -> Unit = {
                confirm.value = null
                runAction(
                    runner,
                    scope,
                    busy,
                    updatedText,
                    refreshFailedText,
                    texts,
                    onSessionExpired,
                    members,
                    membersError,
                    snackbarHostState,
                    if (pending.kind == ConfirmKind.REMOVE) {
                        // Only ConfirmKind.REMOVE builds a removal request, and every other kind
                        // builds a demote request.
                        MemberRequests.remove(room.id, pending.member.userId)
                    } else {
                        MemberRequests.demote(room.id, pending.member.userId)
                    }
                )
            }
            lambda
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
            content = {
                Text(stringResource(R.string.room_info_confirm))
            }
        )
    }
}
