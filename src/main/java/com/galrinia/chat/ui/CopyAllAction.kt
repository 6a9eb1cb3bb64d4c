/*
 * Wraps a fixed set of diagnostics values in an object that can be called with no arguments, so it
 * can be passed wherever a plain callback is expected. Calling it forwards every stored value,
 * together with the clipboard and two shared state holders, to copyAll.
 */
package com.galrinia.chat.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.diag.EventLog
import java.time.Instant

/**
 * Plain values are fixed when the object is built, so a fresh instance is needed to reflect newer
 * ones. The two MutableState parameters are shared holders, so copyAll receives the same state
 * objects the caller uses.
 */
internal class CopyAllAction(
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
    private val batteryUnrestricted: Boolean,
    private val iconFlavor: String,
    private val systemLocale: String,
    private val notificationsEnabled: Boolean,
    private val clipboard: ClipboardManager,
    private val fcmTokenInfo: MutableState<String>,
    private val logEntries: MutableState<List<EventLog.Entry>>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional and must follow copyAll's parameter order. Several neighbours
        // share a type (DiagStatus?, Instant?, String, Boolean), so a swap would still compile but
        // mislabel values.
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
    }
}
