/*
 * Hosts the signed-in chat UI: one composable holds all screen and connection state, starts
 * background loops and picks which screen to show. It polls for a ringing voice call every 3s and
 * starts the call activity once per call id. It also polls active meetings every 10s to raise an
 * invite dialog. XMPP connection starts on first composition and again on each process ON_START;
 * the connect helpers below are plain suspend functions that read and write the composable's state
 * through getter and setter lambdas. A room from a notification is opened only after the XMPP
 * session authenticates and the room list confirms it, with retries and backoff at both stages.
 */
package com.galrinia.chat.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.call.VoiceCall
import com.galrinia.chat.call.VoiceCallActivity
import com.galrinia.chat.call.VoiceCallApi
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.DiagStatus
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.MeetingsApi
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.net.Room
import com.galrinia.chat.net.SessionCapabilitiesApi
import com.galrinia.chat.push.NotificationChannels
import com.galrinia.chat.push.RoomNotifications
import com.galrinia.chat.telemetry.ConnectionReason
import com.galrinia.chat.telemetry.ConnectionRole
import com.galrinia.chat.telemetry.RoomOpenOutcome
import com.galrinia.chat.telemetry.Telemetry
import com.galrinia.chat.telemetry.roomStageFor
import com.galrinia.chat.xmpp.XmppRealtimeClient
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Number of room-list fetches hydrateRoom makes on network errors; with its doubling delay of 1s,
 * 2s and 4s between them, a lookup that fails every time waits about 7s in total before returning
 * Failed.
 */
private const val HYDRATE_ATTEMPTS = 4

// Upper bound on the backoff between XMPP connect attempts while awaiting authentication.
private const val XMPP_RETRY_MAX_BACKOFF_MS = 30_000L

/**
 * Shows one screen at a time, chosen by priority: diagnostics, then settings, then an open room,
 * then the new-conversation screen, then the room list. A pendingRoom is opened once it has been
 * resolved against the server. onPendingRoomConsumed is called after every resolution outcome
 * except an expired session, and when the user opens a room or a new conversation while a pending
 * room is set. onSessionExpired is called from the connect and hydrate paths when the server
 * rejects the token, and is also passed to the screens.
 */
@Composable
fun ChatNavHost(
    store: TokenStore,
    pendingRoom: Room? = null,
    // Id of the pushed event that opened the room, used for room-open telemetry stages.
    pendingEventId: String? = null,
    onPendingRoomConsumed: () -> Unit = {},
    onLogout: () -> Unit,
    onSessionExpired: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered, so the same client and connection survive recompositions; it is registered
    // through registerActive when created, and the lifecycle observer below pauses and resumes it.
    val xmppClient = remember {
        XmppRealtimeClient(ConnectionRole.FOREGROUND, Telemetry.connectionSink(context))
            .also { XmppRealtimeClient.registerActive(it) }
    }
    val authApi = remember { AuthApi() }
    val voiceApi = remember { VoiceCallApi() }

    // Navigation flags: the when at the end derives the visible screen from these, and the
    // BackHandlers unwind them in the same priority order.
    var selectedRoom by remember { mutableStateOf<Room?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    var showNewConversation by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }
    // Diagnostic state, fed by updateConnectionState and resumeXmppSession, shown only on
    // DiagnosticsScreen.
    var connectionState by remember { mutableStateOf<DiagStatus?>(null) }
    var lastXmppConnectedAt by remember { mutableStateOf<Instant?>(null) }
    var lastXmppError by remember { mutableStateOf<DiagStatus?>(null) }
    var deviceRegisterState by remember { mutableStateOf<DiagStatus?>(null) }
    var deviceRegisterAt by remember { mutableStateOf<Instant?>(null) }
    var pushEnableState by remember { mutableStateOf<DiagStatus?>(null) }
    var pushEnableAt by remember { mutableStateOf<Instant?>(null) }
    // profileSynced and presenceCapabilityLoaded are guards: the sync helpers return early while
    // they are true and set them only after a successful fetch, so a failed fetch is tried again
    // on the next connect.
    var profileSynced by remember { mutableStateOf(false) }
    // Seeded from the stored profile so settings can show the last known name and email before the
    // server sync finishes.
    var profileName by remember { mutableStateOf(store.profileName) }
    var profileEmail by remember { mutableStateOf(store.profileEmail) }
    var presenceCapabilityLoaded by remember { mutableStateOf(false) }
    var presenceEnabled by remember { mutableStateOf(false) }
    // Stays at the defaults until the capabilities fetch succeeds; passed to ConversationScreen.
    var messageLimits by remember { mutableStateOf(MessageActionLimits()) }
    // True while a notification tap is being resolved against the server.
    var openingRoomFromNotification by remember { mutableStateOf(false) }
    // The ringing call currently known, or null; written only by the call poller below.
    var incomingVoiceCall by remember { mutableStateOf<VoiceCall?>(null) }
    // Id of the call whose activity has already been started, so a recomposition or a repeated
    // poll result for the same call does not start it a second time.
    var shownVoiceCallId by remember { mutableStateOf<String?>(null) }
    // A meeting the signed-in user is invited to, surfaced as a prompt on every
    // screen. Pair of the room to open and the meeting id the server knows it by.
    var incomingMeeting by remember { mutableStateOf<Pair<Room, String>?>(null) }
    // Meetings the user dismissed this session, so the poller does not re-prompt
    // for a meeting still listed as active.
    val dismissedMeetings = remember { mutableSetOf<String>() }
    val meetingsApi = remember { MeetingsApi(AuthApi.defaultClient()) }
    // Scope tied to this composable; the helpers launch profile, capability and session work into
    // it, so that work is cancelled when the host leaves composition.
    val scope = rememberCoroutineScope()

    // Poll every 3s for an incoming voice call; once one is shown, poll its detail
    // and drop it when it is no longer ringing.
    val loggedUserId = store.userId
    // Read at composition and used as the key of the meeting poller, so a new token restarts that
    // loop, just as loggedUserId keys the call poller.
    val authToken = store.authToken
    LaunchedEffect(loggedUserId) {
        while (true) {
            // A missing token ends the loop; it starts again only when loggedUserId changes and
            // the effect is relaunched.
            val token = store.authToken ?: break
            val current = incomingVoiceCall
            if (current == null) {
                // Sets null again when the server reports no pending call.
                incomingVoiceCall = voiceApi.pending(token)
            } else {
                val detail = voiceApi.detail(token, current.id)
                // A call no longer ringing is dropped and polling falls back to pending calls. A
                // failed lookup (null) keeps it, so the same call is not shown a second time.
                if (detail != null && detail.status != "ringing") incomingVoiceCall = null
            }
            delay(3000)
        }
    }
    // Keyed on the call id, so this runs when a new call appears or the current one is dropped.
    LaunchedEffect(incomingVoiceCall?.id) {
        val call = incomingVoiceCall
        if (call == null) {
            // Clearing the shown id means a later call, even one with the same id, starts the
            // activity again.
            shownVoiceCallId = null
        } else if (shownVoiceCallId != call.id) {
            shownVoiceCallId = call.id
            // Only the call id is passed, as the voice_call_id extra.
            context.startActivity(
                Intent(context, VoiceCallActivity::class.java).putExtra("voice_call_id", call.id),
            )
        }
    }

    // Runs once per composition of the host, before any lifecycle-driven reconnect.
    LaunchedEffect(Unit) {
        try {
            // Channel setup errors are swallowed so they cannot stop the telemetry scheduling and
            // the connect below.
            NotificationChannels.ensureAll(context)
        } catch (_: Exception) {
        }
        // Schedule the telemetry upload job.
        Telemetry.scheduleUpload(context)
        // Uses the default USER_OPEN reason and ignores the result; later attempts come from the
        // ON_START observer or from awaitXmppAuthenticated.
        ensureXmppConnected(
            store,
            authApi,
            onSessionExpired,
            scope,
            xmppClient,
            context,
            { profileSynced },
            { profileSynced = it },
            { profileName },
            { profileName = it },
            { profileEmail },
            { profileEmail = it },
            { presenceCapabilityLoaded },
            { presenceCapabilityLoaded = it },
            { presenceEnabled },
            { presenceEnabled = it },
            { messageLimits },
            { messageLimits = it },
            { connectionState },
            { connectionState = it },
            { lastXmppConnectedAt },
            { lastXmppConnectedAt = it },
            { lastXmppError },
            { lastXmppError = it },
            { deviceRegisterState },
            { deviceRegisterState = it },
            { deviceRegisterAt },
            { deviceRegisterAt = it },
            { pushEnableState },
            { pushEnableState = it },
            { pushEnableAt },
            { pushEnableAt = it },
        )
    }
    // Opening a notification's room waits for the XMPP session before the room is resolved.
    val roomUnavailableText = stringResource(R.string.notification_room_unavailable)
    // Keyed on pendingRoom, so a new notification room cancels a resolution still in progress and
    // starts over.
    LaunchedEffect(pendingRoom) {
        val room = pendingRoom ?: return@LaunchedEffect
        // Passed to RoomListScreen as openingRoom while the lookup runs; the finally clears it
        // even when the effect is cancelled.
        openingRoomFromNotification = true
        try {
            val result = hydrateAfterAuth(
                room, store, xmppClient, authApi, onSessionExpired, scope, context,
                { profileSynced }, { profileSynced = it },
                { profileName }, { profileName = it },
                { profileEmail }, { profileEmail = it },
                { presenceCapabilityLoaded }, { presenceCapabilityLoaded = it },
                { presenceEnabled }, { presenceEnabled = it },
                { messageLimits }, { messageLimits = it },
                { connectionState }, { connectionState = it },
                { lastXmppConnectedAt }, { lastXmppConnectedAt = it },
                { lastXmppError }, { lastXmppError = it },
                { deviceRegisterState }, { deviceRegisterState = it },
                { deviceRegisterAt }, { deviceRegisterAt = it },
                { pushEnableState }, { pushEnableState = it },
                { pushEnableAt }, { pushEnableAt = it },
            )
            when (result) {
                is HydrateResult.Found -> {
                    EventLog.log(context, DiagEvent.NOTIFICATION_ROOM_OPENED)
                    // Opens the server's copy of the room, not the one built from the
                    // notification.
                    openRoom(
                        { showDiagnostics = it }, { showSettings = it },
                        { selectedRoom = it }, result.room,
                    )
                    recordRoomStage(pendingEventId, context, RoomOpenOutcome.FOUND)
                    onPendingRoomConsumed()
                }
                is HydrateResult.NotFound -> {
                    EventLog.log(context, DiagEvent.NOTIFICATION_ROOM_NOT_FOUND)
                    recordRoomStage(pendingEventId, context, RoomOpenOutcome.NOT_FOUND)
                    // The notification's room is not opened when the server's list lacks it; the
                    // user only sees this message.
                    Toast.makeText(context, roomUnavailableText, Toast.LENGTH_LONG).show()
                    onPendingRoomConsumed()
                }
                is HydrateResult.Failed -> {
                    EventLog.log(context, DiagEvent.NOTIFICATION_ROOM_FALLBACK)
                    // After repeated network failures the notification's own room is opened as a
                    // fallback.
                    openRoom({ showDiagnostics = it }, { showSettings = it }, { selectedRoom = it }, room)
                    recordRoomStage(pendingEventId, context, RoomOpenOutcome.FALLBACK)
                    onPendingRoomConsumed()
                }
                is HydrateResult.Expired -> {
                    // The pending room is left unconsumed here; the session-expired callback takes
                    // over.
                    recordRoomStage(pendingEventId, context, RoomOpenOutcome.AUTH_EXPIRED)
                    onSessionExpired()
                }
            }
        } finally {
            openingRoomFromNotification = false
        }
    }
    val permissionDeniedText = stringResource(R.string.push_notification_permission_denied)
    // The result callback only reacts to a denial; a granted permission needs no further action
    // here.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            Toast.makeText(
                context,
                permissionDeniedText,
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    LaunchedEffect(Unit) {
        // Any error from the check or the launch is ignored, so the permission prompt never breaks
        // the host.
        try {
            // Android 13 (TIRAMISU) made notification posting a runtime permission; on older
            // versions there is nothing to request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } catch (_: Exception) {
        }
    }
    // Observes the whole process rather than this screen, so ON_START and ON_STOP mark the app
    // entering and leaving the foreground.
    DisposableEffect(Unit) {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // The client is told it is in the foreground before the reconnect, which is
                    // reported with the FOREGROUND_RESUME reason.
                    xmppClient.enterForeground()
                    // The observer callback cannot suspend, so the connect is launched into the
                    // composable's scope.
                    scope.launch {
                        ensureXmppConnected(
                            store,
                            authApi,
                            onSessionExpired,
                            scope,
                            xmppClient,
                            context,
                            { profileSynced },
                            { profileSynced = it },
                            { profileName },
                            { profileName = it },
                            { profileEmail },
                            { profileEmail = it },
                            { presenceCapabilityLoaded },
                            { presenceCapabilityLoaded = it },
                            { presenceEnabled },
                            { presenceEnabled = it },
                            { messageLimits },
                            { messageLimits = it },
                            { connectionState },
                            { connectionState = it },
                            { lastXmppConnectedAt },
                            { lastXmppConnectedAt = it },
                            { lastXmppError },
                            { lastXmppError = it },
                            { deviceRegisterState },
                            { deviceRegisterState = it },
                            { deviceRegisterAt },
                            { deviceRegisterAt = it },
                            { pushEnableState },
                            { pushEnableState = it },
                            { pushEnableAt },
                            { pushEnableAt = it },
                            ConnectionReason.FOREGROUND_RESUME,
                        )
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    xmppClient.pause()
                    // Clearing the guard makes the next ON_START connect call
                    // syncPresenceCapability again, refreshing presence and message limits on
                    // every foreground start.
                    presenceCapabilityLoaded = false
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a process-wide lifecycle from holding this
        // composition's client and state.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Opening a conversation clears that room's notifications.
    LaunchedEffect(selectedRoom?.id) {
        // Runs whenever the selected room id changes; closing a room (null) clears nothing.
        selectedRoom?.id?.let { RoomNotifications.clear(context, it) }
    }

    // Poll active meetings every 10s, waiting while the app is backgrounded and
    // resuming on the next foreground.
    LaunchedEffect(authToken) {
        while (true) {
            store.authToken ?: break
            // Suspends while the process is below STARTED, so no meeting requests are made in the
            // background.
            ProcessLifecycleOwner.get().lifecycle
                .currentStateFlow
                .first { it.isAtLeast(Lifecycle.State.STARTED) }
            // The token is read again after the wait, since it may have been cleared meanwhile.
            val token = store.authToken ?: break
            // The result maps room id to meeting id, as the destructuring below shows.
            when (val result = meetingsApi.activeMeetings(store.serverDomain, token)) {
                is ApiResult.Ok -> {
                    val activeIds = result.data.values.toSet()
                    // Keeps only dismissals for meetings still active, so an ended meeting id
                    // stops taking up space in the set.
                    dismissedMeetings.retainAll(activeIds)
                    // Forget the user's own outgoing meeting once it is no longer active.
                    if (MeetingActivity.outgoingMeetingId !in activeIds) {
                        // A null id is never in the set, so this also runs when there is no
                        // outgoing meeting and just leaves it null.
                        MeetingActivity.outgoingMeetingId = null
                    }
                    // Drop an invite once its meeting is no longer active.
                    val current = incomingMeeting
                    // An invite is also dropped when none is showing, which is a no-op.
                    if (current == null || current.second !in activeIds) {
                        incomingMeeting = null
                    }
                    // Looks for a new invite only when none is showing; an empty map skips the
                    // room fetch.
                    if (incomingMeeting == null && result.data.isNotEmpty()) {
                        val roomsResult = ChatsApi(AuthApi.defaultClient())
                            .getRooms(store.serverDomain, token)
                        if (roomsResult is ApiResult.Ok) {
                            // Only one-to-one rooms can produce an invite; they are keyed by id so
                            // they can be looked up by the map's room id.
                            val rooms = roomsResult.data
                                .filter { it.type == "one_to_one" }
                                .associateBy { it.id }
                            // Example: with entries r1 to m1 and r2 to m2, where r1 is a group
                            // room and m2 is neither dismissed nor outgoing, r2 with m2 is picked;
                            // if every entry is filtered out, no dialog appears.
                            val meeting = result.data.entries.firstOrNull { (roomId, meetingId) ->
                                rooms[roomId] != null &&
                                    meetingId !in dismissedMeetings &&
                                    meetingId != MeetingActivity.outgoingMeetingId
                            }
                            if (meeting != null) {
                                // getValue cannot fail here, because the filter above required the
                                // room to be present.
                                incomingMeeting = rooms.getValue(meeting.key) to meeting.value
                            }
                        }
                    }
                }
                else -> Unit
            }
            // Also reached after any non-Ok result, which is ignored until the next cycle.
            delay(10_000)
        }
    }
    // The peer label is the room name when it is not blank, otherwise the fallback name built from
    // the first six characters of the first member id that is not the user's, or from an empty
    // string if there is no such member.
    incomingMeeting?.let { (room, meetingId) ->
        val peer = room.name?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.fallback_user_name, room.members.firstOrNull { it != store.userId }.orEmpty().take(6))
        // All three exits add the meeting to the dismissed set, so the poller does not raise it
        // again while it stays active; joining also starts MeetingActivity with the meeting id.
        AlertDialog(
            onDismissRequest = {
                dismissedMeetings += meetingId
                incomingMeeting = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        dismissedMeetings += meetingId
                        incomingMeeting = null
                        context.startActivity(
                            Intent(context, MeetingActivity::class.java)
                                .putExtra("meeting_id", meetingId),
                        )
                    },
                ) {
                    Text(stringResource(R.string.incoming_meeting_join))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        dismissedMeetings += meetingId
                        incomingMeeting = null
                    },
                ) {
                    Text(stringResource(R.string.incoming_meeting_decline))
                }
            },
            title = { Text(stringResource(R.string.incoming_meeting_title)) },
            text = { Text(stringResource(R.string.incoming_meeting_body, peer)) },
        )
    }

    // The enabled conditions exclude each other and follow the same priority as the when below, so
    // back closes the screen actually shown; with none enabled on the room list, the system
    // handles back.
    BackHandler(enabled = showDiagnostics) { showDiagnostics = false }
    BackHandler(enabled = !showDiagnostics && showSettings) { showSettings = false }
    BackHandler(enabled = !showDiagnostics && !showSettings && selectedRoom != null) {
        selectedRoom = null
    }
    BackHandler(
        enabled = !showDiagnostics && !showSettings && selectedRoom == null && showNewConversation,
    ) { showNewConversation = false }

    // Copied to a local so the smart cast to non-null holds inside the when.
    val currentRoom = selectedRoom
    when {
        showDiagnostics -> DiagnosticsScreen(
            store = store,
            connectionState = connectionState,
            xmppResource = store.xmppResource,
            lastXmppConnectedAt = lastXmppConnectedAt,
            lastXmppError = lastXmppError,
            deviceRegisterState = deviceRegisterState,
            deviceRegisterAt = deviceRegisterAt,
            pushEnableState = pushEnableState,
            pushEnableAt = pushEnableAt,
            presenceEnabled = presenceEnabled,
            presenceClient = xmppClient,
            onBack = { showDiagnostics = false },
        )
        // Logout is launched into the scope because handleLogout suspends.
        showSettings -> SettingsScreen(
            store = store,
            displayName = profileName,
            secondaryLine = profileEmail,
            onBack = { showSettings = false },
            onLogout = { scope.launch { handleLogout(context, store, xmppClient, onLogout) } },
            onOpenDiagnostics = { showDiagnostics = true },
        )
        currentRoom != null -> ConversationScreen(
            store = store,
            room = currentRoom,
            xmppClient = xmppClient,
            onBack = { selectedRoom = null },
            onSessionExpired = onSessionExpired,
            presenceEnabled = presenceEnabled,
            messageLimits = messageLimits,
        )
        // A room created or found there replaces this screen; because showNewConversation is also
        // cleared, backing out of that room returns to the room list.
        showNewConversation -> NewConversationScreen(
            store = store,
            onBack = { showNewConversation = false },
            onSessionExpired = onSessionExpired,
            onRoomReady = { opened ->
                showNewConversation = false
                selectedRoom = opened
                if (pendingRoom != null) onPendingRoomConsumed()
            },
        )
        else -> RoomListScreen(
            store = store,
            xmppClient = xmppClient,
            openingRoom = openingRoomFromNotification,
            onOpenSettings = { showSettings = true },
            onNewConversation = { showNewConversation = true },
            onSessionExpired = onSessionExpired,
            onOpenRoom = { room ->
                selectedRoom = room
                // If the room came from a notification tap, clear it so re-entering
                // this screen doesn't reopen it.
                if (pendingRoom != null) onPendingRoomConsumed()
            },
            presenceEnabled = presenceEnabled,
        )
    }
}

/**
 * Clears the diagnostics and settings flags before selecting the room, since either would
 * otherwise outrank the room in the screen choice and hide it.
 */
private fun openRoom(
    setShowDiagnostics: (Boolean) -> Unit,
    setShowSettings: (Boolean) -> Unit,
    setSelectedRoom: (Room?) -> Unit,
    room: Room,
) {
    setShowDiagnostics(false)
    setShowSettings(false)
    setSelectedRoom(room)
}

/** Records the telemetry stage for the room-open outcome of a pushed event. */
private fun recordRoomStage(eventId: String?, context: android.content.Context, outcome: RoomOpenOutcome) {
    // Without an event id there is nothing to attach the stage to, so nothing is recorded.
    if (eventId == null) return
    val (stage, reason) = roomStageFor(outcome)
    Telemetry.recordStage(context, eventId, stage, reason)
}

/**
 * Looks the room up in the full room list and retries only on network errors. A missing token or
 * an unauthorized reply gives Expired, a successful list gives Found or NotFound at once, and four
 * network errors in a row give Failed. Attempts are spaced 1s, 2s and 4s apart, and the last
 * failure returns without waiting.
 */
private suspend fun hydrateRoom(
    store: TokenStore,
    roomId: String,
): HydrateResult {
    val authApi = ChatsApi(AuthApi.defaultClient())
    var delayMs = 1_000L
    repeat(HYDRATE_ATTEMPTS) { attempt ->
        val token = store.authToken ?: return HydrateResult.Expired
        when (val result = authApi.getRooms(store.serverDomain, token)) {
            is ApiResult.Ok -> {
                val room = result.data.firstOrNull { it.id == roomId }
                return if (room != null) HydrateResult.Found(room) else HydrateResult.NotFound
            }
            is ApiResult.Unauthorized -> return HydrateResult.Expired
            is ApiResult.NetworkError -> {
                // No delay after the final attempt, because Failed is returned right after it.
                if (attempt < HYDRATE_ATTEMPTS - 1) {
                    delay(delayMs)
                    delayMs *= 2
                }
            }
        }
    }
    return HydrateResult.Failed
}

/**
 * Resolves the room for a notification-driven open once the XMPP session is
 * authenticated.
 */
private suspend fun hydrateAfterAuth(
    room: Room,
    store: TokenStore,
    client: XmppRealtimeClient,
    api: AuthApi,
    onSessionExpired: () -> Unit,
    scope: CoroutineScope,
    context: android.content.Context,
    getProfileSynced: () -> Boolean,
    setProfileSynced: (Boolean) -> Unit,
    getProfileName: () -> String?,
    setProfileName: (String?) -> Unit,
    getProfileEmail: () -> String?,
    setProfileEmail: (String?) -> Unit,
    getPresenceCapabilityLoaded: () -> Boolean,
    setPresenceCapabilityLoaded: (Boolean) -> Unit,
    getPresenceEnabled: () -> Boolean,
    setPresenceEnabled: (Boolean) -> Unit,
    getMessageLimits: () -> MessageActionLimits,
    setMessageLimits: (MessageActionLimits) -> Unit,
    getConnectionState: () -> DiagStatus?,
    setConnectionState: (DiagStatus?) -> Unit,
    getLastXmppConnectedAt: () -> Instant?,
    setLastXmppConnectedAt: (Instant?) -> Unit,
    getLastXmppError: () -> DiagStatus?,
    setLastXmppError: (DiagStatus?) -> Unit,
    getDeviceRegisterState: () -> DiagStatus?,
    setDeviceRegisterState: (DiagStatus?) -> Unit,
    getDeviceRegisterAt: () -> Instant?,
    setDeviceRegisterAt: (Instant?) -> Unit,
    getPushEnableState: () -> DiagStatus?,
    setPushEnableState: (DiagStatus?) -> Unit,
    getPushEnableAt: () -> Instant?,
    setPushEnableAt: (Instant?) -> Unit,
): HydrateResult {
    // Suspends until the session is authenticated and has no timeout of its own, so the room
    // lookup below never starts before then.
    awaitXmppAuthenticated(
        client, store, api, onSessionExpired, scope, context,
        getProfileSynced, setProfileSynced,
        getProfileName, setProfileName,
        getProfileEmail, setProfileEmail,
        getPresenceCapabilityLoaded, setPresenceCapabilityLoaded,
        getPresenceEnabled, setPresenceEnabled,
        getMessageLimits, setMessageLimits,
        getConnectionState, setConnectionState,
        getLastXmppConnectedAt, setLastXmppConnectedAt,
        getLastXmppError, setLastXmppError,
        getDeviceRegisterState, setDeviceRegisterState,
        getDeviceRegisterAt, setDeviceRegisterAt,
        getPushEnableState, setPushEnableState,
        getPushEnableAt, setPushEnableAt,
    )
    return hydrateRoom(store, room.id)
}

/**
 * Runs [ensureXmppConnected] until the session authenticates. Each attempt waits
 * for the app to be in the foreground, and a bounded backoff spaces successive
 * attempts.
 */
private suspend fun awaitXmppAuthenticated(
    xmppClient: XmppRealtimeClient,
    store: TokenStore,
    api: AuthApi,
    onSessionExpired: () -> Unit,
    scope: CoroutineScope,
    context: android.content.Context,
    getProfileSynced: () -> Boolean,
    setProfileSynced: (Boolean) -> Unit,
    getProfileName: () -> String?,
    setProfileName: (String?) -> Unit,
    getProfileEmail: () -> String?,
    setProfileEmail: (String?) -> Unit,
    getPresenceCapabilityLoaded: () -> Boolean,
    setPresenceCapabilityLoaded: (Boolean) -> Unit,
    getPresenceEnabled: () -> Boolean,
    setPresenceEnabled: (Boolean) -> Unit,
    getMessageLimits: () -> MessageActionLimits,
    setMessageLimits: (MessageActionLimits) -> Unit,
    getConnectionState: () -> DiagStatus?,
    setConnectionState: (DiagStatus?) -> Unit,
    getLastXmppConnectedAt: () -> Instant?,
    setLastXmppConnectedAt: (Instant?) -> Unit,
    getLastXmppError: () -> DiagStatus?,
    setLastXmppError: (DiagStatus?) -> Unit,
    getDeviceRegisterState: () -> DiagStatus?,
    setDeviceRegisterState: (DiagStatus?) -> Unit,
    getDeviceRegisterAt: () -> Instant?,
    setDeviceRegisterAt: (Instant?) -> Unit,
    getPushEnableState: () -> DiagStatus?,
    setPushEnableState: (DiagStatus?) -> Unit,
    getPushEnableAt: () -> Instant?,
    setPushEnableAt: (Instant?) -> Unit,
) {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    // Only the first attempt is reported as USER_OPEN; later ones use RETRY.
    var reason = ConnectionReason.USER_OPEN
    var backoffMs = 1_000L
    while (true) {
        // Checked at the top of each pass, so a session authenticated by another connect path or
        // during the wait below ends the loop.
        if (xmppClient.isAuthenticated) return
        // Wait until the app is in the foreground.
        lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.STARTED) }
        val connected = ensureXmppConnected(
            store, api, onSessionExpired, scope, xmppClient, context,
            getProfileSynced, setProfileSynced,
            getProfileName, setProfileName,
            getProfileEmail, setProfileEmail,
            getPresenceCapabilityLoaded, setPresenceCapabilityLoaded,
            getPresenceEnabled, setPresenceEnabled,
            getMessageLimits, setMessageLimits,
            getConnectionState, setConnectionState,
            getLastXmppConnectedAt, setLastXmppConnectedAt,
            getLastXmppError, setLastXmppError,
            getDeviceRegisterState, setDeviceRegisterState,
            getDeviceRegisterAt, setDeviceRegisterAt,
            getPushEnableState, setPushEnableState,
            getPushEnableAt, setPushEnableAt,
            reason = reason,
        )
        // A true result from the connect ends the wait even before the status flow reports
        // authentication.
        if (connected) return
        reason = ConnectionReason.RETRY
        // Await authentication for at most the backoff window, then re-attempt.
        withTimeoutOrNull(backoffMs) {
            xmppClient.status.first { it?.event == DiagEvent.XMPP_AUTHENTICATED }
        }
        // The backoff grows 1s, 2s, 4s, 8s, 16s and then stays at 30s.
        backoffMs = minOf(backoffMs * 2, XMPP_RETRY_MAX_BACKOFF_MS)
    }
}

/**
 * Resolves the user id, starts the profile and capability syncs, and asks the client to connect,
 * returning its result. It returns false without connecting when there is no token or no usable
 * user id, or when the id lookup is unauthorized, which also calls onSessionExpired. The two syncs
 * are launched into the scope and not awaited, so they run alongside the connect and do not affect
 * the result.
 */
private suspend fun ensureXmppConnected(
    store: TokenStore,
    api: AuthApi,
    onSessionExpired: () -> Unit,
    scope: CoroutineScope,
    xmppClient: XmppRealtimeClient,
    context: android.content.Context,
    getProfileSynced: () -> Boolean,
    setProfileSynced: (Boolean) -> Unit,
    getProfileName: () -> String?,
    setProfileName: (String?) -> Unit,
    getProfileEmail: () -> String?,
    setProfileEmail: (String?) -> Unit,
    getPresenceCapabilityLoaded: () -> Boolean,
    setPresenceCapabilityLoaded: (Boolean) -> Unit,
    getPresenceEnabled: () -> Boolean,
    setPresenceEnabled: (Boolean) -> Unit,
    getMessageLimits: () -> MessageActionLimits,
    setMessageLimits: (MessageActionLimits) -> Unit,
    getConnectionState: () -> DiagStatus?,
    setConnectionState: (DiagStatus?) -> Unit,
    getLastXmppConnectedAt: () -> Instant?,
    setLastXmppConnectedAt: (Instant?) -> Unit,
    getLastXmppError: () -> DiagStatus?,
    setLastXmppError: (DiagStatus?) -> Unit,
    getDeviceRegisterState: () -> DiagStatus?,
    setDeviceRegisterState: (DiagStatus?) -> Unit,
    getDeviceRegisterAt: () -> Instant?,
    setDeviceRegisterAt: (Instant?) -> Unit,
    getPushEnableState: () -> DiagStatus?,
    setPushEnableState: (DiagStatus?) -> Unit,
    getPushEnableAt: () -> Instant?,
    setPushEnableAt: (Instant?) -> Unit,
    reason: ConnectionReason = ConnectionReason.USER_OPEN,
): Boolean {
    val token = store.authToken ?: return false
    // A blank stored id counts as missing.
    val resolvedUserId = store.userId?.takeIf { it.isNotBlank() }
    // A fetched non-blank id is saved to the store so later calls skip the lookup; a blank id or a
    // network error falls through to the run block.
    val userId = resolvedUserId ?: when (val result = api.getUserId(store.serverDomain, token)) {
        is ApiResult.Ok -> result.data.takeIf { it.isNotBlank() }?.also { store.userId = it }
        is ApiResult.Unauthorized -> {
            onSessionExpired()
            return false
        }
        is ApiResult.NetworkError -> null
    } ?: run {
        // Recorded as a connection state so the missing id shows on diagnostics and in the event
        // log.
        updateConnectionState(
            context,
            getConnectionState,
            setConnectionState,
            getLastXmppConnectedAt,
            setLastXmppConnectedAt,
            getLastXmppError,
            setLastXmppError,
            DiagStatus(DiagEvent.XMPP_MISSING_USER_ID),
        )
        return false
    }
    scope.launch {
        syncProfile(
            token,
            userId,
            store,
            context,
            getProfileSynced,
            setProfileSynced,
            getProfileName,
            setProfileName,
            getProfileEmail,
            setProfileEmail,
        )
    }
    scope.launch {
        syncPresenceCapability(
            store,
            token,
            getPresenceCapabilityLoaded,
            setPresenceCapabilityLoaded,
            getPresenceEnabled,
            setPresenceEnabled,
            getMessageLimits,
            setMessageLimits,
        )
    }
    // onStateChange sends every client status through updateConnectionState; onAuthenticated
    // starts resumeXmppSession, which is given only the device-registration and push setters.
    return xmppClient.ensureConnected(
        serverDomain = store.serverDomain,
        userId = userId,
        authToken = token,
        store = store,
        onStateChange = { status ->
            updateConnectionState(
                context,
                getConnectionState,
                setConnectionState,
                getLastXmppConnectedAt,
                setLastXmppConnectedAt,
                getLastXmppError,
                setLastXmppError,
                status,
            )
        },
        onAuthFailure = onSessionExpired,
        onAuthenticated = {
            scope.launch {
                resumeXmppSession(
                    context,
                    store,
                    xmppClient,
                    setDeviceRegisterState,
                    setDeviceRegisterAt,
                    setPushEnableState,
                    setPushEnableAt,
                )
            }
        },
        reason = reason,
    )
}

/**
 * Fetches the user's profile once per session. On success it writes the name and email to the
 * store, the display name cache and the composable's state, then sets the guard. Any other result
 * changes nothing, so the next connect tries again.
 */
private suspend fun syncProfile(
    token: String,
    userId: String,
    store: TokenStore,
    context: android.content.Context,
    getProfileSynced: () -> Boolean,
    setProfileSynced: (Boolean) -> Unit,
    getProfileName: () -> String?,
    setProfileName: (String?) -> Unit,
    getProfileEmail: () -> String?,
    setProfileEmail: (String?) -> Unit,
) {
    if (getProfileSynced()) return
    val profileApi = ChatsApi(AuthApi.defaultClient())
    val result = profileApi.getUser(store.serverDomain, token, userId)
    if (result is ApiResult.Ok) {
        val user = result.data
        store.profileName = user.name
        store.profileEmail = user.email
        DisplayNameCache(context).put(userId, user.name, user.email)
        setProfileName(user.name)
        setProfileEmail(user.email)
        setProfileSynced(true)
    }
}

/**
 * Fetches presence and message limits until one fetch succeeds; the guard then blocks refetching
 * until ON_STOP resets it. A failed fetch leaves both values and the guard unchanged.
 */
private suspend fun syncPresenceCapability(
    store: TokenStore,
    token: String,
    getPresenceCapabilityLoaded: () -> Boolean,
    setPresenceCapabilityLoaded: (Boolean) -> Unit,
    getPresenceEnabled: () -> Boolean,
    setPresenceEnabled: (Boolean) -> Unit,
    getMessageLimits: () -> MessageActionLimits,
    setMessageLimits: (MessageActionLimits) -> Unit,
) {
    if (getPresenceCapabilityLoaded()) return
    val capabilitiesApi = SessionCapabilitiesApi(AuthApi.defaultClient())
    val result = capabilitiesApi.fetch(store.serverDomain, token)
    if (result is ApiResult.Ok) {
        setPresenceEnabled(result.data.presenceEnabled)
        setMessageLimits(result.data.messageLimits)
        setPresenceCapabilityLoaded(true)
    }
}

/**
 * Stores every status but writes it to the event log only when it differs from the previous one,
 * so repeated identical statuses are logged once. Authentication stamps lastXmppConnectedAt, and
 * errors are kept in lastXmppError, which a later success does not clear.
 */
private fun updateConnectionState(
    context: android.content.Context,
    getConnectionState: () -> DiagStatus?,
    setConnectionState: (DiagStatus?) -> Unit,
    getLastXmppConnectedAt: () -> Instant?,
    setLastXmppConnectedAt: (Instant?) -> Unit,
    getLastXmppError: () -> DiagStatus?,
    setLastXmppError: (DiagStatus?) -> Unit,
    status: DiagStatus,
) {
    // Compared before the set below; computed afterwards it would always be false.
    val changed = status != getConnectionState()
    setConnectionState(status)
    if (status.event == DiagEvent.XMPP_AUTHENTICATED) {
        setLastXmppConnectedAt(Instant.now())
    }
    if (status.isError) {
        setLastXmppError(status)
    }
    if (changed) {
        EventLog.log(context, status)
    }
}
