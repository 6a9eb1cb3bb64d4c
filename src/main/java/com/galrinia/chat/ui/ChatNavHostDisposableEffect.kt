/*
 * Packages the XMPP client, auth objects, expiry callback, context and Compose state holders into
 * an object that can act as a DisposableEffect body. The values are captured once at construction.
 * Each invocation passes them, plus the effect scope, to chatNavHostDisposableEffect and returns
 * that result unchanged.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.xmpp.XmppRealtimeClient
import kotlinx.coroutines.CoroutineScope
import java.time.Instant

/**
 * Implements Function1 directly, so one instance can be passed wherever a (DisposableEffectScope)
 * -> Any function is expected. The declared result type is Any rather than a disposable-effect
 * result type.
 */
class ChatNavHostDisposableEffect(
    val client: XmppRealtimeClient,
    val scope: CoroutineScope,
    val store: TokenStore,
    val api: AuthApi,
    val onSessionExpired: () -> Unit,
    val context: Context,
    val profileSynced: MutableState<Boolean>,
    val profileName: MutableState<String>,
    val profileEmail: MutableState<String>,
    val presenceCapabilityLoaded: MutableState<Boolean>,
    val presenceEnabled: MutableState<Boolean>,
    val messageLimits: MutableState<MessageActionLimits?>,
    val connectionState: MutableState<DiagStatus?>,
    val lastXmppConnectedAt: MutableState<Instant?>,
    val lastXmppError: MutableState<DiagStatus?>,
    val deviceRegisterState: MutableState<DiagStatus?>,
    val deviceRegisterAt: MutableState<Instant?>,
    val pushEnableState: MutableState<DiagStatus?>,
    val pushEnableAt: MutableState<Instant?>
) : Function1<DisposableEffectScope, Any> {
    // Forwards the captured values to the effect body defined in ChatNavHost.
    override fun invoke(effectScope: DisposableEffectScope): Any {
        // Arguments are positional, so their order must match chatNavHostDisposableEffect's
        // parameter list exactly. Swapping two same-typed holders, such as profileName and
        // profileEmail, would still compile and silently cross the state.
        return chatNavHostDisposableEffect(
            client,
            scope,
            store,
            api,
            onSessionExpired,
            context,
            profileSynced,
            profileName,
            profileEmail,
            presenceCapabilityLoaded,
            presenceEnabled,
            messageLimits,
            connectionState,
            lastXmppConnectedAt,
            lastXmppError,
            deviceRegisterState,
            deviceRegisterAt,
            pushEnableState,
            pushEnableAt,
            effectScope
        )
    }
}
