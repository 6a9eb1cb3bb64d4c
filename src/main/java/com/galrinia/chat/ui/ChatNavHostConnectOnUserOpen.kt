/*
 * Starts or confirms the XMPP connection when the user opens the screen, tagging the attempt with
 * ConnectionReason.USER_OPEN. Every profile, presence, limits, connection and push diagnostic
 * state holder passes straight through to ensureXmppConnected, the only call made here; this
 * wrapper supplies nothing of its own except the reason.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.telemetry.ConnectionReason
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import java.time.Instant

/**
 * Each MutableState is forwarded by reference, so any value ensureXmppConnected writes into it
 * shows up in the caller's Compose state. A parameter added to ensureXmppConnected has to be
 * threaded through here as well.
 */
suspend fun connectOnUserOpen(
    rootTokenStore: TokenStore,
    rootAuthApi: AuthApi,
    rootOnSessionExpired: () -> Unit,
    coroutineScope: CoroutineScope,
    xmppRealtimeClient: XmppRealtimeClient,
    context: Context,
    profileSynced: MutableState<Boolean>,
    profileName: MutableState<String>,
    profileEmail: MutableState<String>,
    presenceCapabilityLoaded: MutableState<Boolean>,
    presenceEnabled: MutableState<Boolean>,
    messageActionLimits: MutableState<MessageActionLimits?>,
    connectionState: MutableState<DiagStatus?>,
    lastXmppConnectedAt: MutableState<Instant?>,
    lastXmppError: MutableState<DiagStatus?>,
    deviceRegisterState: MutableState<DiagStatus?>,
    deviceRegisterAt: MutableState<Instant?>,
    pushEnableState: MutableState<DiagStatus?>,
    pushEnableAt: MutableState<Instant?>
) {
    // This is the one argument that does not come from the caller.
    val connectionReason = ConnectionReason.USER_OPEN
    // The call suspends until ensureXmppConnected returns, and nothing here catches its
    // exceptions, so they propagate to the caller.
    ensureXmppConnected(
        rootTokenStore = rootTokenStore,
        rootAuthApi = rootAuthApi,
        rootOnSessionExpired = rootOnSessionExpired,
        coroutineScope = coroutineScope,
        xmppRealtimeClient = xmppRealtimeClient,
        context = context,
        profileSynced = profileSynced,
        profileName = profileName,
        profileEmail = profileEmail,
        presenceCapabilityLoaded = presenceCapabilityLoaded,
        presenceEnabled = presenceEnabled,
        messageActionLimits = messageActionLimits,
        connectionState = connectionState,
        lastXmppConnectedAt = lastXmppConnectedAt,
        lastXmppError = lastXmppError,
        deviceRegisterState = deviceRegisterState,
        deviceRegisterAt = deviceRegisterAt,
        pushEnableState = pushEnableState,
        pushEnableAt = pushEnableAt,
        reason = connectionReason
    )
}
