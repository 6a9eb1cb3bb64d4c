/*
 * Reloads the room list with loadRooms, then marks the reload as finished by incrementing a
 * preview revision counter and clearing the refreshing flag.
 */
package com.galrinia.chat.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

private suspend fun refreshRoomList(
    roomLoadMutex: Mutex,
    api: ChatsApi,
    store: TokenStore,
    outerScope: CoroutineScope,
    onSessionExpired: () -> Unit,
    rooms: MutableState<List<Room>?>,
    snackbarHostState: SnackbarHostState,
    context: Context,
    previewRevision: MutableIntState,
    refreshing: MutableState<Boolean>,
) {
    loadRooms(roomLoadMutex, api, store, outerScope, onSessionExpired, rooms, snackbarHostState, context)
    // This runs only after loadRooms returns, so each completed load raises the counter once, for
    // example from 3 to 4. If loadRooms throws, neither state changes.
    previewRevision.intValue += 1
    refreshing.value = false
}
