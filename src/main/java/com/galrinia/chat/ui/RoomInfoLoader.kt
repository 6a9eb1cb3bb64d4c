/*
 * Wraps loadRoomInfo as a no-argument function so the room-info load can be handed on and started
 * later. Sixteen values are captured at construction, including the title, picture, member and
 * presence maps, the XMPP client and the refresh slot.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.media.MediaRepository
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.PresenceState
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * bitmapRef is a mutable box, so whatever the callee stores in it can be read by other code
 * holding the same ref. The maps are shared in the same way.
 */
private class RoomInfoLoader(
    private val loadingState: MutableState<Boolean>,
    private val titles: MutableMap<String, String>,
    private val pictures: MutableMap<String, Bitmap?>,
    private val scope: CoroutineScope,
    private val presences: MutableMap<String, PresenceState>,
    private val repository: MediaRepository,
    private val room: Room,
    private val members: MutableMap<String, String>,
    private val token: String,
    private val context: Context,
    private val onDone: () -> Unit,
    private val bitmapRef: Ref.ObjectRef<Bitmap?>,
    private val refreshSlot: HistoryRefreshSlot,
    private val client: XmppRealtimeClient,
    private val peerUserId: String?,
    private val store: TokenStore
) : () -> Unit {

    override fun invoke() {
        // Arguments are passed in the same order as the constructor declares them. Calling invoke
        // again repeats the load with the same captured objects.
        loadRoomInfo(
            loadingState,
            titles,
            pictures,
            scope,
            presences,
            repository,
            room,
            members,
            token,
            context,
            onDone,
            bitmapRef,
            refreshSlot,
            client,
            peerUserId,
            store
        )
    }
}
