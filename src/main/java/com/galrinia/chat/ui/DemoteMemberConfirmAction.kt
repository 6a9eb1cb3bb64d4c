/*
 * Invoking it records a pending DEMOTE confirmation for this member and label in the shared
 * confirm state, without sending any request.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.MutableState

import com.galrinia.chat.net.Member

class DemoteMemberConfirmAction(
    private val member: Member,
    private val label: String,
    private val confirm: MutableState<PendingConfirm?>,
) : () -> Unit {

    override fun invoke() {
        confirm.value = PendingConfirm(ConfirmKind.DEMOTE, member, label)
    }
}
