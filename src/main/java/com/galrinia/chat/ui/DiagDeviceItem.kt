/*
 * Builds the device card of the diagnostics list. The values come from the constructor, the token
 * store, BuildConfig and Build. The notYet and none strings are the fallback texts the caller
 * supplies for missing data.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galrinia.chat.R
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.EventLog
import java.time.Instant
import com.galrinia.chat.BuildConfig

// Device card of the diagnostics list.
class DiagDeviceItem(
    private val store: TokenStore,
    private val notYet: String,
    private val notificationsEnabled: Boolean,
    private val lastXmppConnectedAt: Instant?,
    private val lastErrorEntry: EventLog.Entry?,
    private val none: String,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        DiagCard(stringResource(R.string.diag_section_device)) {
            // Takes the first non-null of profile email, then login name, then notYet.
            PlainRow(stringResource(R.string.diag_account), store.profileEmail ?: store.loginName ?: notYet)
            PlainRow(stringResource(R.string.diag_app_version),
                stringResource(R.string.diag_app_version_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE))
            PlainRow(stringResource(R.string.diag_device), "${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
            // Only a denied permission and a present error are drawn with DiagRed. Every other row
            // uses DiagValue.
            PlainRow(stringResource(R.string.diag_notification_permission),
                stringResource(if (notificationsEnabled) R.string.diag_permission_granted else R.string.diag_permission_denied),
                if (notificationsEnabled) DiagValue else DiagRed)
            // lastXmppConnectedAt may be null here, and notYet is passed as the fallback.
            PlainRow(stringResource(R.string.diag_last_xmpp_connected), lastXmppConnectedAt.formatInstant(notYet))
            val lastErrLabel = stringResource(R.string.diag_last_error)
            // With an entry, the value is its formatted time, an em dash and entryText's result.
            // Without one it shows none.
            PlainRow(
                lastErrLabel,
                lastErrorEntry?.let { "${it.atEpochMs.formatEpochMs(notYet)} — ${entryText(context, it)}" } ?: none,
                if (lastErrorEntry != null) DiagRed else DiagValue,
                isLast = true,
            )
        }
    }
}
