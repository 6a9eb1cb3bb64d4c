package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.push.PushRegistrationManager
import com.galrinia.chat.xmpp.XmppRealtimeClient

/**
 * The first callback records device-registration status, the second push-enable status; each
 * stamps its own time so the two can change independently.
 */
internal suspend fun registerPushAfterAuthentication(
    context: Context,
    store: TokenStore,
    client: XmppRealtimeClient,
    deviceRegisterState: MutableState<DiagStatus>,
    deviceRegisterAt: MutableState<java.time.Instant?>,
    pushEnableState: MutableState<DiagStatus>,
    pushEnableAt: MutableState<java.time.Instant?>,
) {
    PushRegistrationManager.registerAfterAuthenticated(
        context,
        store,
        client,
        { status ->
            deviceRegisterState.value = status
            // Time is taken when the callback runs, after the status is written.
            deviceRegisterAt.value = java.time.Instant.now()
        },
        { status ->
            pushEnableState.value = status
            pushEnableAt.value = java.time.Instant.now()
        },
    )
}
