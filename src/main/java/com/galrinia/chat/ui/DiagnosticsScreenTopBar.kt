/*
 * Builds the purple diagnostics top app bar, with a back arrow that calls onBack, a "Diagnostics"
 * title, and a white "Copy all" pill. Most parameters are not drawn here. The pill's click lambda
 * captures them and passes them on to copyAll. fcmTokenInfo and logEntries are passed as
 * MutableState holders, not as their current values. The TopAppBar colors use the same
 * DiagBrandPurple as the pill's text, so the pill reads as purple on white inside a purple bar.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.diag.EventLog
import java.time.Instant

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are experimental Material 3 APIs.
 * Without it, the call does not compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DiagnosticsScreenTopBar(
    onBack: () -> Unit,
    context: Context,
    store: TokenStore,
    connectionState: DiagStatus?,
    xmppResource: String,
    lastXmppConnectedAt: Instant?,
    lastXmppError: DiagStatus?,
    deviceRegisterState: DiagStatus?,
    deviceRegisterAt: Instant?,
    pushEnableState: DiagStatus?,
    pushEnableAt: Instant?,
    presenceSummary: String,
    directPresence: String,
    systemLocale: String,
    clipboard: ClipboardManager,
    batteryUnrestricted: Boolean,
    iconFlavor: String,
    notificationsEnabled: Boolean,
    fcmTokenInfo: MutableState<String>,
    logEntries: MutableState<List<EventLog.Entry>>
) {
  // The click lambda captures the parameter values of the composition that created it, so a click
  // reports the values from the latest recomposition. copyAll takes its arguments in a different
  // order from this function, so any new argument must follow copyAll's own parameter order.
  TopAppBar(
      title = { Text(stringResource(R.string.diag_title)) },
      navigationIcon = {
        IconButton(onClick = onBack) {
          // This icon gets no tint of its own. It is drawn white through
          // navigationIconContentColor in the colors set below.
          Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
      },
      actions = {
        // Copies the full diagnostics report to the clipboard
        Surface(
            onClick = {
              copyAll(
                  context,
                  store,
                  connectionState,
                  xmppResource,
                  lastXmppConnectedAt,
                  lastXmppError,
                  deviceRegisterState,
                  deviceRegisterAt,
                  pushEnableState,
                  pushEnableAt,
                  presenceSummary,
                  directPresence,
                  batteryUnrestricted,
                  iconFlavor,
                  systemLocale,
                  notificationsEnabled,
                  clipboard,
                  fcmTokenInfo,
                  logEntries,
              )
            },
            modifier = Modifier.padding(end = 12.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            contentColor = DiagBrandPurple,
            content = { Text(stringResource(R.string.diag_copy_all)) })
      },
      colors =
          TopAppBarDefaults.topAppBarColors(
              containerColor = DiagBrandPurple,
              navigationIconContentColor = Color.White,
              titleContentColor = Color.White,
          ))
}
