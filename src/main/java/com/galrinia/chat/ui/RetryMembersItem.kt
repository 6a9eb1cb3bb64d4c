/*
 * Shows a member loading error and a button that reloads the room members. The error arrives as a
 * string resource id and is resolved while rendering. A retry launches loadRoomMembers in the
 * given scope with the server, token, room and the same members, loading and error state holders.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.galrinia.chat.R
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.Member
import com.galrinia.chat.net.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lazy list item showing a member loading error with a retry button. */
@Composable
fun RetryMembersItem(
    err: Int,
    scope: CoroutineScope,
    membersLoading: MutableState<Boolean>,
    api: ChatsApi,
    server: String,
    token: String,
    room: Room,
    members: MutableState<List<Member>>,
    membersError: MutableState<Int?>,
    onSessionExpired: () -> Unit,
) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // err must be a valid string resource id, because stringResource throws for an unknown
            // id.
            Text(stringResource(err), color = ErrorRed)
            Spacer(Modifier.height(8.dp))
            // The button is disabled while membersLoading is true, so repeated taps during a load
            // don't start overlapping reloads.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The load runs in the caller's scope, so it stops if that scope is
                        // cancelled.
                        loadRoomMembers(api, server, token, room, onSessionExpired, membersLoading, members, membersError)
                    }
                },
                enabled = !membersLoading.value
            ) { Text(stringResource(R.string.conversation_retry)) }
        }
    }
