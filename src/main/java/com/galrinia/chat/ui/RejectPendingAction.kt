package com.galrinia.chat.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.galrinia.chat.R
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.EventLog

import kotlinx.coroutines.CoroutineScope

// A pending message action was rejected: forget it, log it and tell the user.
internal fun rejectPendingAction(
    pendingActionIds: MutableSet<String>, id: String, context: Context, scope: CoroutineScope, snackbarHostState: SnackbarHostState,
) {
    // Only an id that was still pending is logged and reported, so a repeated rejection for the
    // same id stays silent.
    if (pendingActionIds.remove(id)) {
        EventLog.log(context, DiagEvent.MESSAGE_ACTION_FAILED, "REJECTED")
        showSnack(scope, snackbarHostState, context.getString(R.string.message_action_rejected))
    }
}
