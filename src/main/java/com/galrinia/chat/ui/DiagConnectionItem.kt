/*
 * Builds the connection card of the diagnostics list from the constructor values and the server
 * domain in the token store. Content is an extension on LazyItemScope, so it can only be called
 * from inside a lazy list item.
 */
package com.galrinia.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus

// Connection card of the diagnostics list.
class DiagConnectionItem(
    private val store: TokenStore,
    private val connectionState: DiagStatus?,
    private val presenceSummary: String,
    private val directPresence: String,
    private val deviceRegisterState: DiagStatus?,
    private val pushEnableState: DiagStatus?,
    private val batteryUnrestricted: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        DiagCard(stringResource(R.string.diag_section_connection)) {
            // The server row always gets DiagLevel.UNKNOWN, whatever the domain.
            ConnRow(stringResource(R.string.diag_server), store.serverDomain, DiagLevel.UNKNOWN)
            // The three nullable statuses follow one pattern: the same value goes to
            // statusOrNotYet for the text and to levelOf for the level, so a null status reaches
            // both.
            ConnRow(stringResource(R.string.diag_xmpp), statusOrNotYet(connectionState), levelOf(connectionState))
            PlainRow("Presence", presenceSummary)
            PlainRow("Direct contacts", directPresence)
            ConnRow(stringResource(R.string.diag_device_register), statusOrNotYet(deviceRegisterState), levelOf(deviceRegisterState))
            ConnRow(stringResource(R.string.diag_push_enable), statusOrNotYet(pushEnableState), levelOf(pushEnableState))
            // Both the battery text and its level come from batteryUnrestricted, and isLast marks
            // this as the card's final row.
            ConnRow(
                stringResource(R.string.diag_battery),
                stringResource(if (batteryUnrestricted) R.string.diag_battery_off else R.string.diag_battery_on),
                batteryLevel(batteryUnrestricted),
                isLast = true,
            )
        }
    }
}
