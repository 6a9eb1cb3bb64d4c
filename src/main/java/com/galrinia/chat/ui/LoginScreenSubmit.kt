/*
 * Runs a login attempt and, on success, saves the session and gateway settings before calling
 * back. Inputs come from Compose MutableState holders, and the outcome goes back through error and
 * busy; each branch that returns clears busy. On failure, the error kind is mapped to one of the
 * localized texts the caller supplies, and the failure is logged. On success, gateway discovery
 * runs for the lowercased server, and its results or fallbacks are written to TokenStore.
 * PushConfig is then configured from the store, and the push manager is told of the login.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.NetworkStatus
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.push.GatewayDiscovery
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.push.PushRegistrationManager

suspend fun submitLogin(auth: AuthApi, store: TokenStore, context: Context, onSuccess: () -> Unit, badCredentialsText: String, noNetworkText: String, serverNotFoundText: String, unreachableText: String, certificateText: String, serverErrorText: String, server: MutableState<String>, email: MutableState<String>, password: MutableState<String>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    // Server and email are trimmed but the password is not, so leading or trailing spaces stay
    // part of the password.
    val result = auth.login(server.value.trim(), email.value.trim(), password.value)
    when (result) {
        is AuthApi.Result.Ok -> Unit
        is AuthApi.Result.BadCredentials -> {
            error.value = badCredentialsText
            EventLog.log(context, DiagEvent.LOGIN_BAD_CREDENTIALS)
            busy.value = false
            return
        }
        is AuthApi.Result.Error -> {
            // The no-network text is shown only for a lookup or connect failure while the device
            // has no active network; HOST_NOT_FOUND with a network present falls through to
            // serverNotFoundText.
            val offline = (result.kind == AuthApi.ErrorKind.HOST_NOT_FOUND || result.kind == AuthApi.ErrorKind.UNREACHABLE) && !NetworkStatus.hasActiveNetwork(context)
            error.value = when {
                offline -> noNetworkText
                result.kind == AuthApi.ErrorKind.HOST_NOT_FOUND -> serverNotFoundText
                result.kind == AuthApi.ErrorKind.UNREACHABLE -> unreachableText
                result.kind == AuthApi.ErrorKind.CERTIFICATE -> certificateText
                else -> serverErrorText
            }
            EventLog.log(context, DiagEvent.LOGIN_FAILED, "${result.kind} ${result.message}")
            busy.value = false
            return
        }
    }
    // Read before loginName is overwritten below, so the previous account can be compared with the
    // new one.
    val loginName = store.loginName
    val serverDomain = server.value.trim().lowercase()
    val discovery = GatewayDiscovery()
    val discovered = discovery.find(serverDomain)
    store.serverDomain = serverDomain
    // When discovery returns null, the gateway fields become null, while the two identifiers below
    // get fixed fallbacks.
    store.gatewayBase = discovered?.gateway
    store.gatewayOrigin = discovered?.origin
    store.tenantId = discovered?.tenantId
    store.xmppDomain = discovered?.xmppDomain ?: "carbonio"
    store.pushServiceJid = discovered?.pushServiceJid ?: "push.carbonio"
    // Without a discovered config, push and voice default to on only for these hosts.
    val knownHost = serverDomain == "hub-one.example" || serverDomain == "hub-two.example"
    store.gatewayPushEnabled = discovered?.pushEnabled ?: knownHost
    store.gatewayVoiceEnabled = discovered?.voiceEnabled ?: knownHost
    // Runs after every gateway field is written, so the store it reads already holds the new
    // values.
    PushConfig.configure(store)
    store.loginName = email.value.trim()
    // Cached profile follows the account: a different user must not inherit the previous one.
    if (!loginName.equals(email.value.trim(), ignoreCase=true)) {
        store.profileName = null
        store.profileEmail = null
    }
    store.authToken = result.authToken
    store.loginAt = System.currentTimeMillis()
    // A new sign-in ends the revoked state a logout left, also for the same account.
    PushRegistrationManager.onLoggedIn()
    EventLog.log(context, DiagEvent.LOGIN_OK)
    // The callback runs before busy is cleared.
    onSuccess()
    busy.value = false
}
