/*
 * Defines a composable that takes the same twelve values as DiagnosticsScreen and passes each one
 * through unchanged and in the same order, adding no state or logic of its own.
 */
package com.galrinia.chat.ui

import androidx.compose.runtime.Composable
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.xmpp.XmppRealtimeClient
import java.time.Instant

/** Recomposes the diagnostics screen with the same arguments. */
@Composable
internal fun DiagnosticsScreenContent(
    store: TokenStore,
    connectionState: DiagStatus,
    xmppResource: String,
    lastXmppConnectedAt: Instant?,
    lastXmppError: DiagStatus,
    deviceRegisterState: DiagStatus,
    deviceRegisterAt: Instant?,
    pushEnableState: DiagStatus,
    pushEnableAt: Instant?,
    presenceEnabled: Boolean,
    client: XmppRealtimeClient,
    onBack: () -> Unit
) {
  // Arguments are positional, so their order must match DiagnosticsScreen's parameters; swapping
  // two DiagStatus or two Instant? values would still compile.
  DiagnosticsScreen(
      store,
      connectionState,
      xmppResource,
      lastXmppConnectedAt,
      lastXmppError,
      deviceRegisterState,
      deviceRegisterAt,
      pushEnableState,
      pushEnableAt,
      presenceEnabled,
      client,
      onBack,
  )
}
