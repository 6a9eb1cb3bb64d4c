/*
 * Supplies the conversation top bar's call buttons: a voice-call button for non-group rooms with a
 * known peer, and a meeting button for every room. Both buttons share one busy flag, held by the
 * caller, which disables both while either request runs and is reset in a finally block. Results
 * either open a call or meeting activity, report a failure in a snackbar, or, for the meeting,
 * signal an expired session.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.call.VoiceCallActivity
import com.galrinia.chat.call.VoiceCallApi
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.MeetingsApi
import com.galrinia.chat.net.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConversationTopBarActions(
    private val room: Room,
    private val peerUserId: String?,
    private val meetingBusy: MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val voiceApi: VoiceCallApi,
    private val store: TokenStore,
    private val context: Context,
    private val meetingApi: MeetingsApi,
    private val onSessionExpired: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    fun RowScope.Actions() {
        // Delegating to the caller's MutableState means assignments made inside the launched
        // coroutines write through to the shared state and recompose both buttons.
        var meetingBusy by this@ConversationTopBarActions.meetingBusy
        // Voice calls are only offered in one-to-one rooms with a known peer.
        if (room.type != "group" && peerUserId != null) {
            IconButton(
                onClick = {
                    meetingBusy = true
                    scope.launch {
                        try {
                            // A null call id is the only failure signal checked here; a non-null
                            // id is handed to VoiceCallActivity under the voice_call_id extra.
                            val callId = voiceApi.start(
                                store.authToken ?: "",
                                room.id,
                                peerUserId,
                            )
                            if (callId == null) {
                                showSnack(scope, snackbarHostState, context.getString(R.string.voice_call_start_failed))
                            } else {
                                context.startActivity(
                                    Intent(context, VoiceCallActivity::class.java)
                                        .putExtra("voice_call_id", callId)
                                )
                            }
                        } finally {
                            // Runs even when start throws or the coroutine is cancelled, so the
                            // buttons cannot stay disabled after a failed attempt.
                            meetingBusy = false
                        }
                    }
                },
                enabled = !meetingBusy,
            ) {
                Icon(
                    imageVector = Icons.Default.Call,
                    contentDescription = stringResource(R.string.voice_call_button_cd),
                )
            }
        }
        // Shown in every room, including groups, unlike the voice-call button above.
        IconButton(
            onClick = {
                meetingBusy = true
                scope.launch {
                    try {
                        when (val result = meetingApi.meetingForRoom(store.serverDomain, store.authToken ?: "", room)) {
                            is ApiResult.Ok -> {
                                // The meeting id is stored in this shared property before the
                                // activity starts and is also sent as the meeting_id extra, so
                                // both carry the same value.
                                MeetingActivity.outgoingMeetingId = result.data
                                context.startActivity(
                                    Intent(context, MeetingActivity::class.java)
                                        .putExtra("meeting_id", result.data)
                                )
                            }
                            // An unauthorized response shows no snackbar; the caller's callback
                            // decides how to handle the expired session.
                            ApiResult.Unauthorized -> {
                                onSessionExpired()
                            }
                            is ApiResult.NetworkError -> {
                                showSnack(scope, snackbarHostState, context.getString(R.string.meeting_open_failed))
                            }
                        }
                    } finally {
                        // Cleared for every outcome, including exceptions escaping meetingForRoom.
                        meetingBusy = false
                    }
                }
            },
            enabled = !meetingBusy,
        ) {
            Icon(
                imageVector = Icons.Default.Videocam,
                contentDescription = stringResource(R.string.meeting_room_cd),
            )
        }
    }
}
