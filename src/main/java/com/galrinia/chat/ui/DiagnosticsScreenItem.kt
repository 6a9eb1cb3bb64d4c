/*
 * Renders one lazy-list item on the diagnostics screen: a full-width button whose click handler is
 * a CopyAllAction, followed by a small centered caption. The class holds values captured at
 * construction (connection status, device registration and push state with their times, presence
 * strings, locale, battery and notification flags, icon flavor), plus two MutableState holders for
 * the push token text and the event log. item() turns these into one remembered action and wires
 * it to the button, so the button does nothing but invoke that action.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.diag.EventLog
import java.time.Instant

// Diagnostics list item: copy-report button followed by the privacy caption.
internal class DiagnosticsScreenItem(
    private val context: Context,
    private val store: TokenStore,
    private val connectionState: DiagStatus?,
    private val xmppResource: String,
    private val lastXmppConnectedAt: Instant?,
    private val lastXmppError: DiagStatus?,
    private val deviceRegisterState: DiagStatus?,
    private val deviceRegisterAt: Instant?,
    private val pushEnableState: DiagStatus?,
    private val pushEnableAt: Instant?,
    private val presenceSummary: String,
    private val directPresence: String,
    private val systemLocale: String,
    private val clipboard: ClipboardManager,
    private val batteryUnrestricted: Boolean,
    private val iconFlavor: String,
    private val notificationsEnabled: Boolean,
    private val fcmTokenInfo: MutableState<String>,
    private val logEntries: MutableState<List<EventLog.Entry>>,
) {
    /**
     * Being an extension on LazyItemScope, this can only be called from inside a lazy list's item
     * block; it emits a spacer, the button, a second spacer and the caption in that order.
     */
    @Composable
    fun LazyItemScope.item() {
        // Keeps a 4dp gap above the button.
        Spacer(Modifier.height(4.dp))
        // The action is rebuilt only when one of these keys changes. fcmTokenInfo and logEntries
        // are not keys: they are passed as holders, read when the action runs.
        val buildCopy = remember(
            this@DiagnosticsScreenItem.context,
            this@DiagnosticsScreenItem.store,
            this@DiagnosticsScreenItem.connectionState,
            this@DiagnosticsScreenItem.xmppResource,
            this@DiagnosticsScreenItem.lastXmppConnectedAt,
            this@DiagnosticsScreenItem.lastXmppError,
            this@DiagnosticsScreenItem.deviceRegisterState,
            this@DiagnosticsScreenItem.deviceRegisterAt,
            this@DiagnosticsScreenItem.pushEnableState,
            this@DiagnosticsScreenItem.pushEnableAt,
            this@DiagnosticsScreenItem.presenceSummary,
            this@DiagnosticsScreenItem.directPresence,
            this@DiagnosticsScreenItem.systemLocale,
            this@DiagnosticsScreenItem.clipboard,
            this@DiagnosticsScreenItem.batteryUnrestricted,
            this@DiagnosticsScreenItem.iconFlavor,
            this@DiagnosticsScreenItem.notificationsEnabled,
        ) {
            // All nineteen fields are forwarded by name. A field added to the class must be passed
            // here and, if it is a plain value rather than a holder, also added to the keys above;
            // otherwise the remembered action keeps the value from its previous rebuild.
            CopyAllAction(
                context = this@DiagnosticsScreenItem.context,
                store = this@DiagnosticsScreenItem.store,
                connectionState = this@DiagnosticsScreenItem.connectionState,
                xmppResource = this@DiagnosticsScreenItem.xmppResource,
                lastXmppConnectedAt = this@DiagnosticsScreenItem.lastXmppConnectedAt,
                lastXmppError = this@DiagnosticsScreenItem.lastXmppError,
                deviceRegisterState = this@DiagnosticsScreenItem.deviceRegisterState,
                deviceRegisterAt = this@DiagnosticsScreenItem.deviceRegisterAt,
                pushEnableState = this@DiagnosticsScreenItem.pushEnableState,
                pushEnableAt = this@DiagnosticsScreenItem.pushEnableAt,
                presenceSummary = this@DiagnosticsScreenItem.presenceSummary,
                directPresence = this@DiagnosticsScreenItem.directPresence,
                systemLocale = this@DiagnosticsScreenItem.systemLocale,
                batteryUnrestricted = this@DiagnosticsScreenItem.batteryUnrestricted,
                iconFlavor = this@DiagnosticsScreenItem.iconFlavor,
                notificationsEnabled = this@DiagnosticsScreenItem.notificationsEnabled,
                clipboard = this@DiagnosticsScreenItem.clipboard,
                fcmTokenInfo = this@DiagnosticsScreenItem.fcmTokenInfo,
                logEntries = this@DiagnosticsScreenItem.logEntries
            )
        }
        // Clicking invokes the remembered action directly, so a recomposition that leaves every
        // key unchanged reuses the same instance.
        Button(
            onClick = buildCopy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DiagBrandPurple),
            content = { Text(stringResource(R.string.diag_copy_all)) }
        )
        // Spacing between button and caption, 2dp larger than the gap above.
        Spacer(Modifier.height(6.dp))
        // Caption shows the diag_copy_privacy string in DiagCaption color at 11sp; fillMaxWidth is
        // what lets the centered text span the whole row.
        Text(
            text = stringResource(R.string.diag_copy_privacy),
            color = DiagCaption,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
