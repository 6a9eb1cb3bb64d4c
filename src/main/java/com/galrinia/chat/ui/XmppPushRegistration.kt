/*
 * Runs push registration for an authenticated XMPP client and passes each reported status to
 * caller setters, together with the time it arrived.
 */
package com.galrinia.chat.ui

import android.content.Context
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.push.PushRegistrationManager
import com.galrinia.chat.xmpp.XmppRealtimeClient

internal suspend fun resumeXmppSession(
    context: Context,
    store: TokenStore,
    client: XmppRealtimeClient,
    setDeviceRegisterState: (DiagStatus?) -> Unit,
    setDeviceRegisterAt: (java.time.Instant?) -> Unit,
    setPushEnableState: (DiagStatus?) -> Unit,
    setPushEnableAt: (java.time.Instant?) -> Unit,
) {
    // The first callback stores the device-registration status and the second stores the
    // push-enable status; each sets the status, then a timestamp.
    PushRegistrationManager.registerAfterAuthenticated(
        context,
        store,
        client,
        { status ->
            setDeviceRegisterState(status)
            // The time is taken when the callback runs, not when registration started.
            setDeviceRegisterAt(java.time.Instant.now())
        },
        { status ->
            setPushEnableState(status)
            setPushEnableAt(java.time.Instant.now())
        },
    )
}
