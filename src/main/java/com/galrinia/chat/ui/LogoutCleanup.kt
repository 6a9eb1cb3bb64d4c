package com.galrinia.chat.ui

import android.content.Context
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.push.PushRegistrationManager
import com.galrinia.chat.xmpp.XmppRealtimeClient

internal suspend fun handleLogout(
    context: Context,
    store: TokenStore,
    client: XmppRealtimeClient,
    onLogout: () -> Unit,
) {
    // onLogout runs only after unregistering completes and the session is cleared; if it throws,
    // logout is skipped.
    PushRegistrationManager.unregisterBeforeLogout(context, store, client)
    store.clearSession()
    onLogout()
}
