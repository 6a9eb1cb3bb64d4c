/*
 * Builds a diagnostics screen in Jetpack Compose and a matching plain-text report for the
 * clipboard. DiagnosticsScreen collects live presence data from the XMPP client's state flows. It
 * loads direct-chat peers and an FCM token summary in launched effects. It also takes one-time
 * snapshots of the event log, notification permission, battery-optimisation exemption and locale.
 * These values go to the top bar and the list items, and the same set flows through copyAll into
 * buildCopyText, so the report mirrors the screen. Shared helpers turn DiagStatus and DiagEvent
 * codes into localized text and dot levels and mask identifiers, while DiagCard, ConnRow, PlainRow
 * and LogRow draw the cards and rows.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.xmpp.XmppRealtimeClient
import com.galrinia.chat.xmpp.presenceRosterStatus
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.galrinia.chat.BuildConfig

private const val DIAG_VISIBLE_LOG_ENTRIES = 10

/**
 * Colours marked internal are visible to other files in the module; the private ones can only be
 * used here.
 */
internal val DiagBrandPurple = Color(0xFF803E98)
private val DiagScreenBg = Color(0xFFF4F1F7)
internal val DiagCardBg = Color.White
internal val DiagSectionTitle = Color(0xFF8B8394)
private val DiagLabel = Color(0xFF3C3545)
internal val DiagValue = Color(0xFF1C1820)
private val DiagGreen = Color(0xFF2E9E5B)
private val DiagYellow = Color(0xFFD9A400)
internal val DiagRed = Color(0xFFB3261E)
internal val DiagCaption = Color(0xFFA49CAC)
/**
 * Same value as DiagScreenBg, so row dividers match the screen background.
 */
internal val DiagDivider = Color(0xFFF4F1F7)

/**
 * Full timestamp, hour:minute:second then day/month/year, used by formatInstant and through it by
 * formatEpochMs and the copied report.
 */
private val diagTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy")

/**
 * Short hour:minute form printed only by LogRow in its 42 dp time column.
 */
private val diagLogTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm")

/**
 * Formats in the device's current time zone; a null instant yields the caller's not-yet text
 * instead.
 */
internal fun Instant?.formatInstant(notYet: String): String =
    if (this == null) notYet
    else atZone(ZoneId.systemDefault()).format(diagTimeFormatter)

/**
 * Zero or negative epoch milliseconds count as never set, so a loginAt of 0 prints notYet;
 * positive values go through formatInstant.
 */
internal fun Long.formatEpochMs(notYet: String): String =
    if (this <= 0L) notYet else Instant.ofEpochMilli(this).formatInstant(notYet)

/**
 * Shortens an identifier so only its ends appear. Null or blank gives notYet. Up to 8 characters
 * keep only the first 2, so "abcdef" becomes "ab…". Longer values keep the first and last 4, so
 * "abcdefghijkl" becomes "abcd…ijkl".
 */
private fun maskId(value: String?, notYet: String): String {
    if (value.isNullOrBlank()) return notYet
    if (value.length <= 8) return "${value.take(2)}…"
    return "${value.take(4)}…${value.takeLast(4)}"
}

/**
 * Maps a status to a dot level: no status yet is UNKNOWN, an error status is ERROR and anything
 * else is OK; this function never yields WARN.
 */
internal fun levelOf(state: DiagStatus?): DiagLevel = when {
    state == null -> DiagLevel.UNKNOWN
    state.isError -> DiagLevel.ERROR
    else -> DiagLevel.OK
}

/**
 * This when expression over DiagEvent has no else branch, so it must stay exhaustive: a new event
 * constant will not compile until it gets a label string here.
 */
private fun eventLabelRes(event: DiagEvent): Int = when (event) {
    DiagEvent.LOGIN_OK -> R.string.diag_event_login_ok
    DiagEvent.LOGIN_BAD_CREDENTIALS -> R.string.diag_event_login_bad_credentials
    DiagEvent.LOGIN_FAILED -> R.string.diag_event_login_failed
    DiagEvent.LOGOUT -> R.string.diag_event_logout
    DiagEvent.XMPP_CONNECTED -> R.string.diag_event_xmpp_connected
    DiagEvent.XMPP_AUTHENTICATED -> R.string.diag_event_xmpp_authenticated
    DiagEvent.XMPP_CLOSED -> R.string.diag_event_xmpp_closed
    DiagEvent.XMPP_CLOSED_ON_ERROR -> R.string.diag_event_xmpp_closed_on_error
    DiagEvent.XMPP_CONFLICT_RETRYING -> R.string.diag_event_xmpp_conflict_retrying
    DiagEvent.XMPP_CONFLICT_GAVE_UP -> R.string.diag_event_xmpp_conflict_gave_up
    DiagEvent.XMPP_AUTH_FAILED -> R.string.diag_event_xmpp_auth_failed
    DiagEvent.XMPP_CONNECT_FAILED -> R.string.diag_event_xmpp_connect_failed
    DiagEvent.XMPP_MISSING_USER_ID -> R.string.diag_event_xmpp_missing_user_id
    DiagEvent.XMPP_OPERATION_ERROR -> R.string.diag_event_xmpp_operation_error
    DiagEvent.HISTORY_LOAD_FAILED -> R.string.diag_event_history_load_failed
    DiagEvent.DEVICE_REGISTER_OK -> R.string.diag_event_device_register_ok
    DiagEvent.DEVICE_REGISTER_NO_FCM_TOKEN -> R.string.diag_event_device_register_no_fcm_token
    DiagEvent.DEVICE_REGISTER_NETWORK_ERROR -> R.string.diag_event_device_register_network_error
    DiagEvent.DEVICE_REGISTER_HTTP_ERROR -> R.string.diag_event_device_register_http_error
    DiagEvent.PUSH_ENABLE_OK -> R.string.diag_event_push_enable_ok
    DiagEvent.PUSH_ENABLE_REJECTED -> R.string.diag_event_push_enable_rejected
    DiagEvent.PUSH_ENABLE_ERROR -> R.string.diag_event_push_enable_error
    DiagEvent.PUSH_SHOWN_CONTENT -> R.string.diag_event_push_shown_content
    DiagEvent.PUSH_SHOWN_GENERIC -> R.string.diag_event_push_shown_generic
    DiagEvent.PUSH_SKIPPED_OWN -> R.string.diag_event_push_skipped_own
    DiagEvent.PUSH_SKIPPED_DUPLICATE -> R.string.diag_event_push_skipped_duplicate
    DiagEvent.PUSH_SUPPRESSED_VISIBLE -> R.string.diag_event_push_suppressed_visible
    DiagEvent.PUSH_NOTIFY_BLOCKED -> R.string.diag_event_push_notify_blocked
    DiagEvent.PUSH_NOTIFY_FAILED -> R.string.diag_event_push_notify_failed
    DiagEvent.PUSH_DISABLE_OK -> R.string.diag_event_push_disable_ok
    DiagEvent.PUSH_DISABLE_FAILED -> R.string.diag_event_push_disable_failed
    DiagEvent.PUSH_STALE_RETRY -> R.string.diag_event_push_stale_retry
    DiagEvent.PUSH_STALE_GENERIC -> R.string.diag_event_push_stale_generic
    DiagEvent.PUSH_ROOM_UNMAPPED -> R.string.diag_event_push_room_unmapped
    DiagEvent.NOTIFICATION_ROOM_OPENED -> R.string.diag_event_notification_room_opened
    DiagEvent.NOTIFICATION_ROOM_NOT_FOUND -> R.string.diag_event_notification_room_not_found
    DiagEvent.NOTIFICATION_ROOM_FALLBACK -> R.string.diag_event_notification_room_fallback
    DiagEvent.ATTACHMENT_UPLOAD_FAILED -> R.string.diag_event_attachment_upload_failed
    DiagEvent.ATTACHMENT_DOWNLOAD_FAILED -> R.string.diag_event_attachment_download_failed
    DiagEvent.MESSAGE_ACTION_FAILED -> R.string.diag_event_message_action_failed
}

/**
 * Combines the localized event label with the detail in parentheses; for example, label "Login
 * failed" with detail "timeout" gives "Login failed (timeout)". A null or blank detail gives the
 * label alone.
 */
private fun statusText(context: Context, event: DiagEvent, detail: String?): String {
    val label = context.getString(eventLabelRes(event))
    return if (detail.isNullOrBlank()) label else "$label ($detail)"
}

// Entries without an event code come from older log formats.
internal fun entryText(context: Context, entry: EventLog.Entry): String {
    // A null event short-circuits to one fixed string, so any detail stored on such an entry is
    // not shown.
    val event = entry.event ?: return context.getString(R.string.diag_log_legacy_entry)
    return statusText(context, event, entry.detail)
}

/**
 * Composable only because it reads LocalContext and stringResource; a null status gives the
 * localized not-yet text.
 */
@Composable
internal fun statusOrNotYet(status: DiagStatus?): String {
    val context = LocalContext.current
    return status?.let { statusText(context, it.event, it.detail) }
        ?: stringResource(R.string.diag_not_yet)
}

/**
 * An exemption from battery optimisation shows OK; otherwise the level is WARN, never ERROR.
 */
internal fun batteryLevel(unrestricted: Boolean): DiagLevel =
    if (unrestricted) DiagLevel.OK else DiagLevel.WARN

/**
 * UNKNOWN uses the caption grey rather than one of the three status colours.
 */
private fun dotColor(level: DiagLevel): Color = when (level) {
    DiagLevel.OK -> DiagGreen
    DiagLevel.WARN -> DiagYellow
    DiagLevel.ERROR -> DiagRed
    DiagLevel.UNKNOWN -> DiagCaption
}

/** Все значения — символьные коды; сам экран решает, как их показать. */
@Composable
fun DiagnosticsScreen(
    store: TokenStore,
    connectionState: DiagStatus?,
    xmppResource: String,
    lastXmppConnectedAt: Instant?,
    lastXmppError: DiagStatus?,
    deviceRegisterState: DiagStatus?,
    deviceRegisterAt: Instant?,
    pushEnableState: DiagStatus?,
    pushEnableAt: Instant?,
    presenceEnabled: Boolean,
    presenceClient: XmppRealtimeClient,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Both flows are collected as state, so new presence diagnostics or presence states recompose
    // the screen and rebuild rosterSummary and directContactsSummary.
    val rosterDiagnostics by presenceClient.presenceDiagnostics.collectAsState()
    val presenceStates by presenceClient.presence.collectAsState()
    // One-line presence summary shared by the connection item, the top bar, the last item and the
    // copied report; a null rosterError prints as none.
    val rosterSummary =
        "capability=$presenceEnabled, roster=${rosterDiagnostics.rosterTotal}, " +
            "subscribed=${rosterDiagnostics.subscribed}, users=${rosterDiagnostics.userStanzas}, " +
            "other=${rosterDiagnostics.otherStanzas}, states=${presenceStates.size}, " +
            "error=${rosterDiagnostics.rosterError ?: "none"}"

    // Up to 20 direct-chat peers: display name, id and roster status.
    val directContacts = remember { mutableStateOf<List<Triple<String, String, String>>?>(null) }
    // Holds a short reason code when contacts can't be listed; when set, it takes precedence over
    // directContacts in the summary.
    val directContactsError = remember { mutableStateOf<String?>(null) }
    // Re-run when the session or the roster size changes.
    LaunchedEffect(
        store.serverDomain,
        store.authToken,
        rosterDiagnostics.rosterTotal,
    ) {
        // The token is read once here and reused for every request in this run of the effect.
        val token = store.authToken
        // Without presence capability or a session token, no request is made and the summary shows
        // unavailable.
        if (!presenceEnabled || token.isNullOrBlank()) {
            directContacts.value = null
            directContactsError.value = "unavailable"
            return@LaunchedEffect
        }
        // A negative rosterTotal is treated as a roster not yet loaded; because rosterTotal is an
        // effect key, the effect runs again once the value changes.
        if (rosterDiagnostics.rosterTotal < 0) {
            directContacts.value = null
            directContactsError.value = "roster-loading"
            return@LaunchedEffect
        }
        // A new ChatsApi is built on each run of the effect.
        val chats = ChatsApi(AuthApi.defaultClient())
        when (val rooms = chats.getRooms(store.serverDomain, token)) {
            is ApiResult.Ok -> {
                // Only one_to_one rooms count. The peer is the first member that is not the
                // signed-in user, duplicates across rooms collapse and at most 20 are kept. For
                // example, rooms with members [me, A], [me, A] and [me, B] give peers [A, B].
                val peers = rooms.data
                    .filter { it.type == "one_to_one" }
                    .mapNotNull { room -> room.members.firstOrNull { it != store.userId } }
                    .distinct()
                    .take(20)
                // Users are fetched one after another inside the effect, so the list is published
                // only after every lookup returns; a failed lookup does not fail the whole list.
                directContacts.value = peers.map { peer ->
                    val user = chats.getUser(store.serverDomain, token, peer)
                    // Semicolons and line breaks become spaces, so a name can't split the ";
                    // "-joined summary or add lines to the report. Names are cut to 40 characters,
                    // and a failed lookup falls back to the first 8 characters of the peer id.
                    val name = (user as? ApiResult.Ok)?.data?.name
                        ?.replace(Regex("[;\n\r]"), " ")
                        ?.take(40)
                        ?: peer.take(8)
                    // Roster status is captured when the list is built, while the presence and
                    // event counts in the summary are read fresh on every recomposition.
                    Triple(name, peer, presenceClient.presenceRosterStatus(peer))
                }
                // Clearing the error on success lets the summary fall through to the list.
                directContactsError.value = null
            }
            else -> {
                // Any non-Ok result from getRooms clears the list and reports rooms unavailable.
                directContacts.value = null
                directContactsError.value = "rooms unavailable"
            }
        }
    }
    // Checked in this order: an error code, then "loading" while the list is null, then "no direct
    // chats" for an empty list, else one entry per peer. An example entry is "Name (1a2b3c4d):
    // roster=..., presence=UNKNOWN, events=0" for a peer with no presence state and no received
    // events.
    val directContactsSummary = when (val error = directContactsError.value) {
        null -> when (val list = directContacts.value) {
            null -> "loading"
            else -> if (list.isEmpty()) "no direct chats"
            else list.joinToString("; ") { (name, tail, roster) ->
                "$name (${tail.take(8)}): roster=$roster, " +
                    "presence=${presenceStates[tail] ?: "UNKNOWN"}, " +
                    "events=${rosterDiagnostics.receivedByUser[tail] ?: 0}"
            }
        }
        else -> error
    }

    // Localized fallbacks for missing values, handed to the device item.
    val notYet = stringResource(R.string.diag_not_yet)
    val none = stringResource(R.string.diag_none)
    // Handed, with every other value copyAll takes, to the top bar and the last list item.
    val clipboard = LocalClipboardManager.current

    // Показываем только префикс и длину FCM-токена: видно, что токен выдан, но сам он не раскрывается.
    val fcmTokenInfo = remember { mutableStateOf(context.getString(R.string.diag_fcm_loading)) }
    // Keyed on Unit, so the token is requested once while the screen stays in composition;
    // Tasks.await blocks the calling thread, hence the IO dispatcher.
    LaunchedEffect(Unit) {
        try {
            val token = withContext(Dispatchers.IO) { Tasks.await(FirebaseMessaging.getInstance().token) }
            fcmTokenInfo.value = if (token.isNullOrBlank()) {
                context.getString(R.string.diag_fcm_empty)
            } else {
                // Fills the string with the first 6 characters and the total length, so a
                // 163-character token shows only its 6-character prefix and the number 163.
                context.getString(R.string.diag_fcm_value, token.take(6), token.length)
            }
        } catch (e: Exception) {
            // Only the exception's class name is shown, not its message.
            fcmTokenInfo.value = context.getString(R.string.diag_fcm_error, e.javaClass.simpleName)
        }
    }

    // Snapshot of the log taken when the screen enters composition. It is kept in MutableState, so
    // any holder of logEntries can replace it and the screen recomposes.
    val logEntries = remember { mutableStateOf(EventLog.recent(context)) }

    // Read once on entry, so a permission change made while the screen stays composed is not
    // reflected.
    val notificationsEnabled = remember {
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    // Экран читает состояние один раз при входе — без подписки на системные broadcast'ы.
    val batteryUnrestricted = remember {
        // If the PowerManager service is unavailable, the app counts as not exempt.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        power?.isIgnoringBatteryOptimizations(context.packageName) ?: false
    }

    // Locale string such as en_US, captured once.
    val systemLocale = remember { Locale.getDefault().toString() }
    // Fixed flavour string passed to the top bar, the last item and the report.
    val iconFlavor = "iconA"

    // The top bar receives the same values as the final list item, including the mutable FCM and
    // log states.
    val topBar: @Composable () -> Unit = {
        DiagnosticsScreenTopBar(
            onBack = onBack,
                    context = context,
                    store = store,
                    connectionState = connectionState,
                    xmppResource = xmppResource,
                    lastXmppConnectedAt = lastXmppConnectedAt,
                    lastXmppError = lastXmppError,
                    deviceRegisterState = deviceRegisterState,
                    deviceRegisterAt = deviceRegisterAt,
                    pushEnableState = pushEnableState,
                    pushEnableAt = pushEnableAt,
                    presenceSummary = rosterSummary,
                    directPresence = directContactsSummary,
                    systemLocale = systemLocale,
                    clipboard = clipboard,
                    batteryUnrestricted = batteryUnrestricted,
                    iconFlavor = iconFlavor,
                    notificationsEnabled = notificationsEnabled,
                    fcmTokenInfo = fcmTokenInfo,
                    logEntries = logEntries,
        )
    }

    // First ERROR entry in the order EventLog.recent returned; null when the snapshot has none.
    val lastErrorEntry = logEntries.value.firstOrNull { it.level == EventLog.Level.ERROR }

    // The background is applied before innerPadding, so it also fills the padded area under the
    // top bar.
    Scaffold(topBar = topBar) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(DiagScreenBg)
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                // Each item object is rebuilt on every recomposition, and its Content runs with
                // that object as receiver.
                with(DiagConnectionItem(
                    store = store,
                    connectionState = connectionState,
                    presenceSummary = rosterSummary,
                    directPresence = directContactsSummary,
                    deviceRegisterState = deviceRegisterState,
                    pushEnableState = pushEnableState,
                    batteryUnrestricted = batteryUnrestricted,
                )) { Content() }
            }

            item {
                with(DiagDeviceItem(
                    store = store,
                    notYet = notYet,
                    notificationsEnabled = notificationsEnabled,
                    lastXmppConnectedAt = lastXmppConnectedAt,
                    lastErrorEntry = lastErrorEntry,
                    none = none,
                    context = context,
                )) { Content() }
            }

            // Shares the same logEntries state as the top bar and the last item.
            item { DiagnosticsLogItem(context, logEntries) }

            item {
                // Receives the full set of values that the copy report needs.
                with(DiagnosticsScreenItem(
                    context = context,
                    store = store,
                    connectionState = connectionState,
                    xmppResource = xmppResource,
                    lastXmppConnectedAt = lastXmppConnectedAt,
                    lastXmppError = lastXmppError,
                    deviceRegisterState = deviceRegisterState,
                    deviceRegisterAt = deviceRegisterAt,
                    pushEnableState = pushEnableState,
                    pushEnableAt = pushEnableAt,
                    presenceSummary = rosterSummary,
                    directPresence = directContactsSummary,
                    systemLocale = systemLocale,
                    clipboard = clipboard,
                    batteryUnrestricted = batteryUnrestricted,
                    iconFlavor = iconFlavor,
                    notificationsEnabled = notificationsEnabled,
                    fcmTokenInfo = fcmTokenInfo,
                    logEntries = logEntries,
                )) { item() }
            }
        }
    }
}

/**
 * Кнопка «скопировать все данные» — собирает в буфер обмена тот же набор сведений, что
 * и на экране: соединение, устройство, локализация. Токены/FCM/uid — только в замаскированном виде.
 */
internal fun copyAll(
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
    rosterSummary: String,
    directContactsSummary: String,
    batteryUnrestricted: Boolean,
    iconFlavor: String,
    systemLocale: String,
    notificationsEnabled: Boolean,
    clipboard: ClipboardManager,
    fcmTokenInfo: MutableState<String>,
    logEntries: MutableState<List<EventLog.Entry>>,
) {
    // Reads fcmTokenInfo and logEntries at click time, so the report holds the latest FCM result
    // even if the token load finished after the screen opened.
    val text = buildCopyText(
        context = context,
        store = store,
        connectionState = connectionState,
        xmppResource = xmppResource,
        lastXmppConnectedAt = lastXmppConnectedAt,
        lastXmppError = lastXmppError,
        deviceRegisterState = deviceRegisterState,
        deviceRegisterAt = deviceRegisterAt,
        pushEnableState = pushEnableState,
        pushEnableAt = pushEnableAt,
        rosterSummary = rosterSummary,
        directContactsSummary = directContactsSummary,
        fcmTokenInfo = fcmTokenInfo.value,
        batteryUnrestricted = batteryUnrestricted,
        logEntries = logEntries.value,
        iconFlavor = iconFlavor,
        systemLocale = systemLocale,
        notificationsEnabled = notificationsEnabled,
    )
    // Replaces the clipboard content with the report as plain text.
    clipboard.setText(AnnotatedString(text))
}

/** Собирает текстовый отчёт диагностики для буфера обмена. */
private fun buildCopyText(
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
    rosterSummary: String,
    directContactsSummary: String,
    fcmTokenInfo: String,
    batteryUnrestricted: Boolean,
    logEntries: List<EventLog.Entry>,
    iconFlavor: String,
    systemLocale: String,
    notificationsEnabled: Boolean,
): String = buildString {
    // Resolved once so every missing value in the report uses the same strings.
    val notYet = context.getString(R.string.diag_not_yet)
    val none = context.getString(R.string.diag_none)

    appendLine(context.getString(R.string.diag_report_title))

    // In the connection section, each DiagStatus prints as localized text plus its event name, and
    // states that have a timestamp add the time after a dash.
    appendLine("${context.getString(R.string.diag_section_connection)}:")
    appendLine("  ${context.getString(R.string.diag_server)}: ${store.serverDomain}")
    appendLine("  ${context.getString(R.string.diag_xmpp)}: ${connectionState.copyText(notYet, context)}")
    appendLine("  Presence: $rosterSummary")
    appendLine("  Direct contacts: $directContactsSummary")
    appendLine("  ${context.getString(R.string.diag_device_register)}: ${deviceRegisterState.copyText(notYet, context)} — " +
        deviceRegisterAt.formatInstant(notYet))
    appendLine("  ${context.getString(R.string.diag_push_enable)}: ${pushEnableState.copyText(notYet, context)} — " +
        pushEnableAt.formatInstant(notYet))
    // Uses the off-short label when the app is exempt from battery optimisation and the on-short
    // label otherwise.
    appendLine("  ${context.getString(R.string.diag_battery)}: " +
        context.getString(
            if (batteryUnrestricted) R.string.diag_battery_off_short
            else R.string.diag_battery_on_short,
        ))

    appendLine("${context.getString(R.string.diag_section_device)}:")
    // The account falls back from profile email to login name to notYet.
    appendLine("  ${context.getString(R.string.diag_account)}: ${store.profileEmail ?: store.loginName ?: notYet}")
    // userId, xmppResource and deviceId all go through maskId, so at most 8 of their characters
    // appear.
    appendLine("  userId: ${maskId(store.userId, notYet)}")
    appendLine("  ${context.getString(R.string.diag_login_at)}: ${store.loginAt.formatEpochMs(notYet)}")
    // Version name and code come from this build's BuildConfig.
    appendLine("  ${context.getString(R.string.diag_app_version)}: " +
        context.getString(R.string.diag_app_version_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE))
    appendLine("  ${context.getString(R.string.diag_icon_flavor)}: $iconFlavor")
    // Prints, for example, "Maker Model · Android 34 (14)": the SDK level first, then the release
    // string in parentheses.
    appendLine("  ${context.getString(R.string.diag_device)}: ${Build.MANUFACTURER} " +
        "${Build.MODEL} · Android ${Build.VERSION.SDK_INT} " +
        "(${Build.VERSION.RELEASE})")
    appendLine("  ${context.getString(R.string.diag_language)}: $systemLocale")
    appendLine("  ${context.getString(R.string.diag_notification_permission)}: " +
        context.getString(
            if (notificationsEnabled) R.string.diag_permission_granted
            else R.string.diag_permission_denied,
        ))
    appendLine("  ${context.getString(R.string.diag_xmpp_resource)}: ${maskId(xmppResource, notYet)}")
    appendLine("  ${context.getString(R.string.diag_last_xmpp_connected)}: ${lastXmppConnectedAt.formatInstant(notYet)}")
    // A missing last error prints the none string, unlike the other statuses, which print notYet.
    appendLine("  ${context.getString(R.string.diag_last_xmpp_error)}: ${lastXmppError?.copyText(notYet, context) ?: none}")
    appendLine("  device_id: ${maskId(store.deviceId, notYet)}")
    appendLine("  FCM token: $fcmTokenInfo")

    // The header is formatted with the entry count. Entries then print with full timestamps and
    // their raw message text, not the localized event labels that LogRow shows.
    appendLine(context.getString(R.string.diag_report_log_header, logEntries.size))
    if (logEntries.isEmpty()) {
        appendLine("  ${context.getString(R.string.diag_log_empty)}")
    } else {
        logEntries.forEach { entry ->
            appendLine("  ${entry.atEpochMs.formatEpochMs(notYet)} — ${entry.message}")
        }
    }
}

/**
 * Appends the enum name in brackets after the localized text, for example "Label (detail)
 * [LOGIN_FAILED]", so the event is identifiable in any app language; null prints notYet.
 */
private fun DiagStatus?.copyText(notYet: String, context: Context): String =
    this?.let { "${statusText(context, it.event, it.detail)} [${it.event.name}]" } ?: notYet

/**
 * Rounded white card with a small bold grey title above the caller's column content; clip comes
 * before background, so the background is drawn with rounded corners.
 */
@Composable
internal fun DiagCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DiagCardBg)
            .padding(horizontal = 15.dp, vertical = 13.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = 6.dp),
            color = DiagSectionTitle,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        content()
    }
}

/**
 * Status row: a 9 dp dot coloured by level, a label taking the remaining width and a right-aligned
 * value. A divider follows unless isLast is set, so a card's final row has none.
 */
@Composable
internal fun ConnRow(
    label: String,
    value: String,
    level: DiagLevel,
    isLast: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(9.dp)
                .background(dotColor(level), CircleShape),
        )
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = DiagLabel,
            fontSize = 14.sp,
        )
        Text(
            text = value,
            color = DiagValue,
            fontSize = 13.sp,
            textAlign = TextAlign.End,
        )
    }
    if (!isLast) HorizontalDivider(color = DiagDivider)
}

/**
 * Label and value both get weight 1, so each takes half the width and long values wrap within
 * their half; top alignment keeps the label level with the first line of a wrapped value.
 */
@Composable
internal fun PlainRow(
    label: String,
    value: String,
    valueColor: Color = DiagValue,
    isLast: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = DiagLabel,
            fontSize = 14.sp,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 13.sp,
            textAlign = TextAlign.End,
        )
    }
    if (!isLast) HorizontalDivider(color = DiagDivider)
}

@Composable
internal fun LogRow(entry: EventLog.Entry) {
    val context = LocalContext.current
    // The formatted time is remembered per timestamp, using the device zone in effect when it is
    // first computed.
    val time = remember(entry.atEpochMs) {
        Instant.ofEpochMilli(entry.atEpochMs)
            .atZone(ZoneId.systemDefault())
            .format(diagLogTimeFormatter)
    }
    // Recomputed on every recomposition; an entry without an event shows the fixed legacy string.
    val message = entryText(context, entry)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 42 dp width keeps messages aligned across rows.
        Text(
            text = time,
            modifier = Modifier.width(42.dp),
            color = DiagSectionTitle,
            fontSize = 12.sp,
        )
        // ERROR entries are drawn in red; every other level uses the normal value colour.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = if (entry.level == EventLog.Level.ERROR) DiagRed else DiagValue,
            fontSize = 13.sp,
        )
    }
}
