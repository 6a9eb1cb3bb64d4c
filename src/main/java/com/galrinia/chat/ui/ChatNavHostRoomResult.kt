/*
 * Loads a room's data while waiting for the XMPP session to authenticate, so the two run
 * concurrently. Hydration is started with async, the authentication wait runs on the calling
 * coroutine, and then the hydration result is awaited. A Failed first result gets exactly one more
 * attempt after authentication, and that second outcome is returned whatever it is.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.net.Room
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.time.Instant

/**
 * The receiver scope owns the async hydration, while scope is a separate scope handed only to
 * awaitXmppAuthenticated. Cancelling the receiver therefore also cancels a pending first
 * hydration.
 */
suspend fun CoroutineScope.resolveRoomHydration(
    room: Room,
    store: TokenStore,
    client: XmppRealtimeClient,
    api: AuthApi,
    onSessionExpired: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    profileSynced: MutableState<Boolean>,
    profileName: MutableState<String>,
    profileEmail: MutableState<String>,
    presenceCapabilityLoaded: MutableState<Boolean>,
    presenceEnabled: MutableState<Boolean>,
    messageLimits: MutableState<MessageActionLimits?>,
    connectionState: MutableState<DiagStatus?>,
    lastXmppConnectedAt: MutableState<Instant?>,
    lastXmppError: MutableState<DiagStatus?>,
    deviceRegisterState: MutableState<DiagStatus?>,
    deviceRegisterAt: MutableState<Instant?>,
    pushEnableState: MutableState<DiagStatus?>,
    pushEnableAt: MutableState<Instant?>
): HydrateResult {
    // Hydration starts in the receiver scope while the XMPP session authenticates.
    val deferred = async {
        hydrateRoom(store = store, roomId = room.id)
    }
    // If this throws, the function exits before await and no retry happens.
    awaitXmppAuthenticated(
        client = client,
        rootTokenStore = store,
        rootAuthApi = api,
        rootOnSessionExpired = onSessionExpired,
        coroutineScope = scope,
        context = context,
        profileSynced = profileSynced,
        profileName = profileName,
        profileEmail = profileEmail,
        presenceCapabilityLoaded = presenceCapabilityLoaded,
        presenceEnabled = presenceEnabled,
        messageActionLimits = messageLimits,
        connectionState = connectionState,
        lastXmppConnectedAt = lastXmppConnectedAt,
        lastXmppError = lastXmppError,
        deviceRegisterState = deviceRegisterState,
        deviceRegisterAt = deviceRegisterAt,
        pushEnableState = pushEnableState,
        pushEnableAt = pushEnableAt
    )
    // Suspends until the first hydration finishes. An exception thrown inside hydrateRoom is
    // rethrown here rather than turned into a Failed result.
    val result = deferred.await()
    // Only HydrateResult.Failed triggers the retry, which runs after authentication has returned.
    return if (result is HydrateResult.Failed) {
        // A second Failed is returned as is; there is no further loop.
        hydrateRoom(
            store = store,
            roomId = room.id
        )
    } else {
        // A non-Failed first result is returned without calling hydrateRoom again.
        result
    }
}
