package com.galrinia.chat.ui

import android.graphics.Bitmap
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.media.RoomPictureLoader
import com.galrinia.chat.net.Room
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches a room picture from the store's server domain and user id, the token and the room id.
 */
private suspend fun CoroutineScope.loadRoomPicture(store: TokenStore, token: String, room: Room): Bitmap? =
    RoomPictureLoader.load(
        store.serverDomain,
        token,
        store.userId,
        room.id
    )
