/*
 * Loads a room's picture as a nullable Bitmap by passing the store's server domain, the token, the
 * user id and the room id to RoomPictureLoader.
 */
package com.galrinia.chat.ui

import android.graphics.Bitmap
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.media.RoomPictureLoader
import com.galrinia.chat.net.Room

internal suspend fun loadRoomPicture(
    store: TokenStore,
    token: String,
    myUserId: String?,
    room: Room,
): Bitmap? = RoomPictureLoader.load(store.serverDomain, token, myUserId, room.id)
