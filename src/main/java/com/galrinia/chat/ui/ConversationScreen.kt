/*
 * Renders one chat room and holds the logic behind it: history, live messages, uploads, message
 * actions, attachments and dialogs. History comes from the XMPP archive in loadHistory. Live
 * stanzas come through the client's message listener. Both reach the single convo state only
 * through commit, which also releases settled uploads' delivery jobs and picked sources. Uploads
 * wait in a queue that the pump lambda drains at most MAX_CONCURRENT_UPLOADS at a time. Edits,
 * reactions and retractions go through runMessageAction, which records sent stanza ids until the
 * room echoes or refuses them. conversationItems merges the displayed messages with polled calls
 * into a day-divided list for the LazyColumn.
 */
package com.galrinia.chat.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.galrinia.chat.R
import com.galrinia.chat.auth.AuthApi
import com.galrinia.chat.auth.TokenStore
import com.galrinia.chat.call.VoiceCall
import com.galrinia.chat.call.VoiceCallApi
import com.galrinia.chat.diag.DiagEvent
import com.galrinia.chat.diag.EventLog
import com.galrinia.chat.media.AttachmentMeta
import com.galrinia.chat.media.AudioPlaybackController
import com.galrinia.chat.media.AudioStatus
import com.galrinia.chat.media.MediaError
import com.galrinia.chat.media.MediaPlayerEngine
import com.galrinia.chat.media.MediaRepository
import com.galrinia.chat.media.PickedFile
import com.galrinia.chat.media.RoomPictureLoader
import com.galrinia.chat.media.SystemAudioFocus
import com.galrinia.chat.media.UploadResult
import com.galrinia.chat.net.ApiResult
import com.galrinia.chat.net.ChatsApi
import com.galrinia.chat.net.DisplayNameCache
import com.galrinia.chat.net.DisplayNameResolver
import com.galrinia.chat.net.FallbackLabels
import com.galrinia.chat.net.MeetingsApi
import com.galrinia.chat.net.MessageActionLimits
import com.galrinia.chat.net.Room
import com.galrinia.chat.push.ConversationVisibility
import com.galrinia.chat.push.PushConfig
import com.galrinia.chat.xmpp.XmppRealtimeClient
import com.galrinia.chat.xmpp.fetchForwardSource
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** At most this many uploads send at once; the rest wait in the queue. */
private const val MAX_CONCURRENT_UPLOADS = 2

/** Messages fetched per history page; "older messages" asks for one page more. */
private const val HISTORY_PAGE = 50

/**
 * One room's conversation: history and live messages, the composer (send, reply, edit, attach),
 * message actions (delete, react, forward), attachments with their viewers, the voice call and
 * meeting buttons, and the room info sheet from the title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(
    store: TokenStore,
    room: Room,
    xmppClient: XmppRealtimeClient,
    onBack: () -> Unit,
    onSessionExpired: () -> Unit,
    presenceEnabled: Boolean,
    messageLimits: MessageActionLimits,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // With no stored token this is an empty string, and every API object below is built with it.
    val token = store.authToken.orEmpty()
    val roomJid = "${room.id}@muclight.${PushConfig.xmppDomain}"
    // Null when no user id is stored; toChatMessage then marks no message as mine.
    val myBareJid = store.userId?.let { "$it@${PushConfig.xmppDomain}" }
    // For a non-group room, the first non-blank member other than this user. It is null for groups
    // or when no such member exists.
    val peerUserId = if (room.type == "group") null else room.members.firstOrNull { it.isNotBlank() && it != store.userId }
    // Remembered without keys, so one ChatsApi lives as long as this composable stays in
    // composition.
    val chatsApi = remember { ChatsApi(AuthApi.defaultClient()) }
    // Rebuilt whenever the server domain or token changes, so lookups always use the current
    // session.
    val resolver = remember(store.serverDomain, token) {
        DisplayNameResolver(chatsApi, DisplayNameCache(context), store.serverDomain, token, FallbackLabels.from(context))
    }
    // Keyed like the resolver, so uploads and downloads use the current domain and token.
    val media = remember(store.serverDomain, token) { MediaRepository(context, store.serverDomain, token, store.userId) }
    val voiceApi = remember { VoiceCallApi() }
    val meetingsApi = remember { MeetingsApi(AuthApi.defaultClient()) }

    // Keyed on room.id: opening another room starts from an empty ConversationState.
    val convo = remember(room.id) { mutableStateOf(ConversationState()) }
    // Picked files by upload id, kept until commit sees that upload settled and removes it.
    val uploadSources = remember(room.id) { mutableMapOf<String, PickedFile>() }
    // Reply stanza id per upload id. It is removed once the upload is accepted.
    val uploadReplies = remember(room.id) { mutableMapOf<String, String>() }
    // Running upload jobs by id; each job removes its own entry when media.upload returns.
    val uploadJobs = remember(room.id) { mutableMapOf<String, Job>() }
    // Delivery-watch jobs by upload id; commit cancels and removes them when their upload settles.
    val reconcileJobs = remember(room.id) { mutableMapOf<String, Job>() }
    // Holds the pump lambda so upload jobs and the banner actions call whatever was assigned last;
    // it is reassigned on every recomposition.
    val pumpUploads = remember(room.id) { Ref.ObjectRef<() -> Unit>() }
    val uploadHistoryRefresh = remember(room.id) { HistoryRefreshSlot() }
    val liveDuringFetch = remember(room.id) { LiveDuringFetch() }
    val pendingActionIds = remember(room.id) { mutableSetOf<String>() }

    // These composer and dialog states are remembered without a room key, so they survive a change
    // of room while this composable stays composed.
    val editing = remember { mutableStateOf<ChatMessage?>(null) }
    val replyTo = remember { mutableStateOf<ChatMessage?>(null) }
    val input = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf<ChatMessage?>(null) }
    val reactTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val forwardTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val actionBusy = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val meetingBusy = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    // Shows the room's own name, or blank, until resolveRoomTitle replaces it.
    val titleState = remember(room.id) { mutableStateOf(room.name ?: "") }
    val pictureState = remember(room.id) { mutableStateOf<android.graphics.Bitmap?>(null) }
    val presenceStates = xmppClient.presence.collectAsState()
    // Null means the last history load succeeded or none has finished yet.
    var historyNotice by remember(room.id) { mutableStateOf<HistoryNotice?>(null) }
    var historyLoaded by remember(room.id) { mutableStateOf(false) }
    // Grows by HISTORY_PAGE per "older" tap (50, 100, 150). Each value refetches that many
    // messages through the effect keyed on it.
    var historyPage by remember(room.id) { mutableStateOf(HISTORY_PAGE) }
    // True when the archive returned a full page. For example, 50 messages at page size 50 shows
    // the older-messages button.
    var moreHistory by remember(room.id) { mutableStateOf(false) }
    // Filled only for one-to-one rooms by the 15-second poll below.
    var calls by remember(room.id) { mutableStateOf<List<VoiceCall>>(emptyList()) }

    // Download progress per attachment id; the save launcher removes an entry when the user
    // cancels.
    val downloads = remember { mutableStateOf<Map<String, DownloadUi>>(emptyMap()) }
    val downloadJobs = remember { mutableMapOf<String, Job?>() }
    val viewerImage = remember { mutableStateOf<AttachmentMeta?>(null) }
    val viewerVideo = remember { mutableStateOf<AttachmentMeta?>(null) }
    val pendingSafSave = remember { mutableStateOf<AttachmentMeta?>(null) }
    val audio = remember { AudioPlaybackController({ MediaPlayerEngine() }, SystemAudioFocus(context)) }
    val audioState = audio.state.collectAsState()
    // Read during composition because the launched lambdas that use this text cannot call
    // stringResource.
    val sendFailedText = stringResource(R.string.conversation_send_failed)

    // The pending attachment is taken and cleared first. A null uri means the document picker was
    // cancelled, so that attachment's download entry is dropped; otherwise the save runs in a
    // coroutine.
    val safSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri: Uri? ->
        val meta = pendingSafSave.value ?: return@rememberLauncherForActivityResult
        pendingSafSave.value = null
        if (uri == null) {
            setDownloads(downloads, downloadsOf(downloads) - meta.id)
        } else {
            scope.launch { finishSave(context, scope, downloads, snackbarHostState, onSessionExpired, meta, media.saveToUri(meta, uri)) }
        }
    }
    // The reply target is read when the picker returns, so files picked while replying are sent as
    // replies to that message.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val reply = replyTo.value?.stanzaId
        scope.launch {
            pickFilesAndUpload(uris, context, uploadSources, reply, uploadReplies, pumpUploads, media, scope, snackbarHostState, convo, reconcileJobs)
        }
    }

    // The upload pump: starts queued uploads up to the limit; each finished one pumps again.
    pumpUploads.element = {
        for (id in nextToStart(convo.value.uploads, MAX_CONCURRENT_UPLOADS)) {
            // An id with no picked source cannot be sent and is skipped.
            val source = uploadSources[id] ?: continue
            // The upload is marked as sending with zero bytes sent out of its full size before its
            // job starts.
            commit(reconcileJobs, convo, uploadSources, convo.value.withUploads { list ->
                list.update(id) { it.copy(state = UploadState.Sending(0, it.size)) }
            })
            // The job is stored under the upload id so the cancel action can find it.
            uploadJobs[id] = scope.launch {
                // Progress callbacks commit only while the upload is still Sending. This way, late
                // progress cannot overwrite an accepted or failed state.
                val result = media.upload(room.id, source, id, "", uploadReplies[id]) { sent, total ->
                    scope.launch {
                        commit(reconcileJobs, convo, uploadSources, convo.value.withUploads { list ->
                            list.update(id) { if (it.state is UploadState.Sending) it.copy(state = UploadState.Sending(sent, total)) else it }
                        })
                    }
                }
                // Removed first, so a cancel arriving after this point finds no job.
                uploadJobs.remove(id)
                when (result) {
                    is UploadResult.Ok -> {
                        uploadReplies.remove(id)
                        // Records the server's attachment id, the accept time and this user's JID
                        // for the upload.
                        commit(reconcileJobs, convo, uploadSources, convo.value.uploadAccepted(id, result.attachmentId, Instant.now(), myBareJid))
                        // If the echo has not already settled the upload, a delivery watch runs
                        // with the DELIVERY_CHECKS_MS schedule.
                        if (!convo.value.isSettled(id)) {
                            reconcileUpload(reconcileJobs, scope, convo, uploadHistoryRefresh, xmppClient, roomJid, context, store, uploadSources, id, DELIVERY_CHECKS_MS)
                        }
                    }
                    is UploadResult.Failed -> {
                        EventLog.log(context, DiagEvent.ATTACHMENT_UPLOAD_FAILED, result.error.toString())
                        commit(reconcileJobs, convo, uploadSources, convo.value.withUploads { list ->
                            list.update(id) { it.copy(state = UploadState.Failed(result.error)) }
                        })
                        // The upload is marked failed before the session-expired callback runs.
                        if (result.error == MediaError.Unauthorized) onSessionExpired()
                    }
                    // A cancelled upload gets no state change here.
                    UploadResult.Cancelled -> Unit
                }
                // Runs after every outcome, cancel included, so a queued upload can take the freed
                // slot.
                pumpUploads.element()
            }
        }
    }

    // While active, live messages are gathered in liveDuringFetch.items. The items list is cleared
    // first so only messages from this fetch are merged with the page.
    suspend fun loadHistory() {
        liveDuringFetch.active = true
        liveDuringFetch.items.clear()
        try {
            when (val result = xmppClient.fetchHistory(roomJid, historyPage)) {
                is XmppRealtimeClient.MamResult.Ok -> {
                    // Only messages with new content become timeline entries. Actions are taken
                    // from every archived message, so edits and reactions apply to the loaded
                    // page.
                    val history = result.messages.filter { it.isNewContent }.map { it.toChatMessage(myBareJid) }
                    val actions = result.messages.mapNotNull { it.toAction() }
                    commit(reconcileJobs, convo, uploadSources, convo.value.withHistoryAndActions(history, liveDuringFetch.items.toList(), actions))
                    // A short page means the archive start is reached, and the older-messages
                    // button is hidden.
                    moreHistory = result.messages.size >= historyPage
                    historyNotice = null
                }
                // Leaves the current conversation unchanged and shows the not-supported notice
                // when nothing is displayed.
                XmppRealtimeClient.MamResult.NotSupported -> historyNotice = HistoryNotice.NotSupported
                is XmppRealtimeClient.MamResult.Error -> {
                    EventLog.log(context, DiagEvent.HISTORY_LOAD_FAILED, result.detail)
                    historyNotice = HistoryNotice.Error(result.detail)
                }
            }
        } finally {
            liveDuringFetch.active = false
            historyLoaded = true
        }
    }

    // This room counts as on screen while it shows, so its pushes are not notified.
    DisposableEffect(room.id) {
        ConversationVisibility.shown(room.id)
        VisibilityDisposable(room)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Forwards ON_STOP to the audio controller while this screen is composed.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) audio.onStop() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer, audio)
    }
    // Keyed on status: while playing, the controller ticks every 250 ms. The effect restarts on
    // each status change and the loop ends when status leaves PLAYING.
    LaunchedEffect(audioState.value.status) {
        while (audioState.value.status == AudioStatus.PLAYING) {
            audio.tick()
            delay(250)
        }
    }
    DisposableEffect(xmppClient, roomJid) {
        // Replaces the client's single message listener. Stanzas for other rooms are ignored.
        xmppClient.messageListener = { incoming ->
            if (incoming.roomJid == roomJid) {
                scope.launch {
                    // Edits, retractions and reactions go to the action job. Other stanzas are
                    // added as messages, or collected if a history fetch is running.
                    val action = incoming.toAction()
                    if (action != null) {
                        ConversationScreenActionJob(action, pendingActionIds, convo, reconcileJobs, uploadSources).run(scope)
                    } else {
                        addIncomingMessage(incoming.toChatMessage(myBareJid), liveDuringFetch, convo, reconcileJobs, uploadSources)
                    }
                }
            }
        }
        // A refused stanza id is passed to rejectPendingAction.
        xmppClient.stanzaErrorListener = { id -> scope.launch { rejectPendingAction(pendingActionIds, id, context, scope, snackbarHostState) } }
        MessageListenerDisposable(xmppClient)
    }
    // Runs on entry and again each time historyPage changes, fetching the whole larger page again.
    LaunchedEffect(room.id, historyPage) {
        // History needs the XMPP session; it is waited for while the screen shows.
        while (!xmppClient.isAuthenticated) delay(500)
        loadHistory()
    }
    LaunchedEffect(room.id) {
        titleState.value = resolver.resolveRoomTitle(room, store.userId)
        if (room.type == "group") {
            // Group pictures load on the IO dispatcher; one-to-one rooms keep a null picture.
            pictureState.value = withContext(Dispatchers.IO) { RoomPictureLoader.load(store.serverDomain, token, store.userId, room.id) }
        }
    }
    LaunchedEffect(room.id) {
        // Calls are polled only for one-to-one rooms, every 15 seconds, until this effect is
        // cancelled.
        if (room.type == "group") return@LaunchedEffect
        while (true) {
            calls = voiceApi.history(token, room.id)
            delay(15_000)
        }
    }

    val today = stringResource(R.string.conversation_date_today)
    val yesterday = stringResource(R.string.conversation_date_yesterday)
    val displayed = convo.value.displayed
    // Recomputed only when displayed, calls or today change.
    val items = remember(displayed, calls, today) { conversationItems(displayed, calls, today, yesterday) }
    val itemContent = ItemContent(
        items, room, resolver, displayed, messageLimits, editing, replyTo, confirmDelete, reactTarget, forwardTarget,
        input, media, viewerImage, audio, scope, context, onSessionExpired, downloads, safSaver, downloadJobs, viewerVideo,
        audioState, snackbarHostState, pendingSafSave,
    )
    val listState = rememberLazyListState()
    // Any change in item count, from new messages or a larger history page, scrolls to the last
    // item.
    LaunchedEffect(items.size) { if (items.isNotEmpty()) listState.scrollToItem(items.lastIndex) }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { ConversationBackButton(onBack) },
                title = { ConversationTitleRow(showInfo, room, presenceEnabled, peerUserId, titleState, pictureState, presenceStates) },
                actions = {
                    val actions = ConversationTopBarActions(
                        room, peerUserId, meetingBusy, scope, voiceApi, store, context, meetingsApi, onSessionExpired, snackbarHostState,
                    )
                    with(actions) { Actions() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = BrandPurple,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
        bottomBar = {
            Column {
                // The uploads banner shows only while some upload is listed.
                if (convo.value.uploads.isNotEmpty()) {
                    UploadsBanner(
                        convo.value.uploads,
                        retry = { RetryUploadAction(pumpUploads, convo, it, reconcileJobs, uploadSources) },
                        cancel = { CancelUploadAction(it, uploadReplies, uploadJobs, reconcileJobs, pumpUploads, convo, uploadSources) },
                        resync = {
                            ReconcileUploadAction(it, convo, reconcileJobs, uploadSources, scope, uploadHistoryRefresh, xmppClient, roomJid, context, store)
                        },
                    )
                }
                // ComposerBarContent is built with the screen's states and then invoked at once to
                // emit the composer.
                ComposerBarContent(
                    editing, resolver, replyTo, input, filePicker, scope, context, actionBusy, convo, messageLimits,
                    xmppClient, roomJid, pendingActionIds, sendFailedText, snackbarHostState, sending,
                )()
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(ChatColors.ScreenBg)) {
            // Copied to a local so the when branches can smart-cast it.
            val notice = historyNotice
            // Branch order matters. A notice shows only when nothing is displayed, and the
            // connecting text only before the first load ends. An error with messages present
            // falls through to the list.
            when {
                notice != null && displayed.isEmpty() -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(if (notice is HistoryNotice.NotSupported) R.string.conversation_history_not_supported else R.string.conversation_history_error),
                        color = TextMuted,
                    )
                    if (notice is HistoryNotice.Error) {
                        // Retry reloads the current page size directly.
                        TextButton(onClick = { scope.launch { loadHistory() } }) { Text(stringResource(R.string.conversation_retry)) }
                    }
                }
                !historyLoaded && displayed.isEmpty() -> Text(
                    stringResource(R.string.conversation_connecting),
                    color = TextMuted,
                    modifier = Modifier.align(Alignment.Center),
                )
                items.isEmpty() -> Text(stringResource(R.string.conversation_empty), color = TextMuted, modifier = Modifier.align(Alignment.Center))
                else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    if (moreHistory) {
                        item(key = "older") {
                            // Growing the page re-runs the history effect keyed on historyPage.
                            TextButton(onClick = { historyPage += HISTORY_PAGE }, modifier = Modifier.fillMaxWidth()) {
                                Text(stringResource(R.string.conversation_history_hint))
                            }
                        }
                    }
                    // Keys come from conversationItemKey, and content types come from
                    // NullItemContentType.
                    items(items.size, key = ItemKeyAt(::conversationItemKey, items), contentType = ItemContentTypeAt(NullItemContentType, items)) { itemContent(this, it) }
                }
            }
        }
    }

    // The dialog is cleared before the delete starts, so it closes even while the action runs.
    confirmDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text(stringResource(R.string.message_delete_title)) },
            text = { Text(stringResource(if (target.attachment != null) R.string.message_delete_body_attachment else R.string.message_delete_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = null
                    performDelete(scope, actionBusy, xmppClient, roomJid, pendingActionIds, context, snackbarHostState, media, target)
                }) { Text(stringResource(R.string.message_action_delete)) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { Text(stringResource(R.string.message_action_cancel)) } },
        )
    }
    // The reaction picker is built with the screen's state and invoked inside the dialog body; a
    // successful reaction clears reactTarget.
    reactTarget.value?.let { selected ->
        AlertDialog(
            onDismissRequest = { reactTarget.value = null },
            title = { Text(stringResource(R.string.message_action_react)) },
            text = {
                ReactionPicker(
                    myBareJid, selected, actionBusy, scope, xmppClient, roomJid, context, pendingActionIds, reactTarget, snackbarHostState,
                )()
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { reactTarget.value = null }) { Text(stringResource(R.string.message_action_cancel)) } },
        )
    }
    // The target is cleared on any outcome; only a chosen room triggers forward.
    forwardTarget.value?.let { message ->
        ForwardDialog(store, room, chatsApi, resolver, scope, onSessionExpired) { target ->
            forwardTarget.value = null
            if (target != null) forward(context, scope, snackbarHostState, store, chatsApi, xmppClient, roomJid, message, target)
        }
    }
    if (showInfo.value) {
        RoomInfoScreen(
            store, room, titleState.value, pictureState.value, resolver, presenceEnabled, presenceStates.value,
            onDismiss = { showInfo.value = false }, onSessionExpired = onSessionExpired,
        )
    }
    // The download starter is remembered here so the image viewer can save the shown attachment.
    viewerImage.value?.let { meta ->
        val download = rememberDownloadStarter(safSaver, context, downloadJobs, scope, downloads, pendingSafSave, snackbarHostState, media, onSessionExpired)
        ImageViewer(meta, media, download) { viewerImage.value = null }
    }
    viewerVideo.value?.let { meta -> VideoViewer(meta, media) { viewerVideo.value = null } }
}

/** Other rooms to forward into; [onDone] gets the chosen one, or null. */
@Composable
private fun ForwardDialog(
    store: TokenStore,
    current: Room,
    chatsApi: ChatsApi,
    resolver: DisplayNameResolver,
    scope: CoroutineScope,
    onSessionExpired: () -> Unit,
    onDone: (Room?) -> Unit,
) {
    // Null while loading, which shows no rows. An empty list shows the no-rooms text.
    var rooms by remember { mutableStateOf<List<Pair<Room, String>>?>(null) }
    LaunchedEffect(Unit) {
        // A network error shows the no-rooms text. Unauthorized leaves the list null and ends the
        // session.
        when (val result = chatsApi.getRooms(store.serverDomain, store.authToken.orEmpty())) {
            is ApiResult.Ok -> rooms = result.data.filter { it.id != current.id }.map { it to resolver.resolveRoomTitle(it, store.userId) }
            ApiResult.Unauthorized -> onSessionExpired()
            is ApiResult.NetworkError -> rooms = emptyList()
        }
    }
    AlertDialog(
        onDismissRequest = { onDone(null) },
        title = { Text(stringResource(R.string.message_action_forward)) },
        text = {
            Column {
                val list = rooms
                if (list != null && list.isEmpty()) Text(stringResource(R.string.message_forward_no_rooms))
                list?.forEach { (room, title) ->
                    Text(title, modifier = Modifier.fillMaxWidth().clickable { onDone(room) }.padding(vertical = 10.dp))
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text(stringResource(R.string.message_action_cancel)) } },
    )
}

/** A live or archived message as the timeline shows it. */
internal fun XmppRealtimeClient.IncomingMessage.toChatMessage(myBareJid: String?): ChatMessage = ChatMessage(
    senderJid = senderJid,
    senderUserId = senderJid.substringBefore('@').ifBlank { null },
    body = body,
    timestamp = timestamp,
    isMine = myBareJid != null && senderJid == myBareJid,
    attachment = attachment,
    stanzaId = stanzaId,
    messageId = messageId,
    replyToId = actions.replyToId,
    forwarded = actions.forwarded,
    deleted = actions.retracted,
)

/** An edit, retraction or reaction, or null for a message with new content. */
internal fun XmppRealtimeClient.IncomingMessage.toAction(): MessageAction? =
    actions.fastening?.let { MessageAction(senderJid, stanzaId, messageId, timestamp, it) }

/**
 * Each kind of item gets its own prefix so keys cannot collide. A message without a stanza or
 * message id falls back to its identity hash, which differs for every copy of the object.
 */
private fun conversationItemKey(item: ConversationItem): Any = when (item) {
    is ConversationItem.DateDivider -> "d-${item.label}"
    is ConversationItem.CallItem -> "c-${item.call.id}"
    is ConversationItem.MessageItem -> item.message.run { "m-" + (stanzaId ?: messageId ?: System.identityHashCode(this)) }
}

/**
 * Day without padding, abbreviated month and four-digit year, in the default locale.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")

/** Messages and calls in time order, each new day opened by a date divider. */
internal fun conversationItems(messages: List<ChatMessage>, calls: List<VoiceCall>, today: String, yesterday: String): List<ConversationItem> {
    // Days are split in the device's time zone.
    val zone = ZoneId.systemDefault()
    // A message without a timestamp is placed at the current instant, so it sorts to the end.
    val timed = messages.map { (it.timestamp ?: Instant.now()) to ConversationItem.MessageItem(it) } +
        calls.map { Instant.ofEpochSecond(it.createdAt) to ConversationItem.CallItem(it) }
    val now = LocalDate.now(zone)
    var day: LocalDate? = null
    val out = mutableListOf<ConversationItem>()
    // sortedBy is stable, so a message and a call with the same instant keep the message first.
    for ((at, item) in timed.sortedBy { it.first }) {
        val date = at.atZone(zone).toLocalDate()
        // day starts null, so the first item always gets a divider.
        if (date != day) {
            day = date
            out += ConversationItem.DateDivider(
                when (date) {
                    // Today and yesterday use the given strings; older days use the date format.
                    now -> today
                    now.minusDays(1) -> yesterday
                    else -> date.format(dateFormatter)
                },
            )
        }
        out += item
    }
    return out
}

/**
 * Fire and forget: the snackbar shows in its own coroutine, so the caller does not wait.
 */
internal fun showSnack(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch { snackbarHostState.showSnackbar(message) }
}

/**
 * Sets the conversation state to [next]. Uploads that leave the queue settled drop their delivery
 * watch and their picked source.
 */
internal fun commit(
    reconcileJobs: MutableMap<String, Job>,
    convo: MutableState<ConversationState>,
    uploadSources: MutableMap<String, PickedFile>,
    next: ConversationState,
) {
    // Only uploads that were listed, are gone from next and are settled in next are released. For
    // example, for uploads a and b with next listing only b and a settled, a's watch is cancelled
    // and its source dropped.
    val kept = next.uploads.map { it.id }.toSet()
    for (gone in convo.value.uploads.map { it.id }.filter { it !in kept && next.isSettled(it) }) {
        reconcileJobs.remove(gone)?.cancel()
        uploadSources.remove(gone)
    }
    // The state is set after the cleanup, so the removed upload's watch cannot commit again.
    convo.value = next
}

/** Live messages that arrive while a history page loads, to be merged after it. */
internal class LiveDuringFetch {
    /**
     * Volatile so a change of the flag is visible to coroutines running on other threads.
     */
    @Volatile var active = false
    val items = mutableListOf<ChatMessage>()
}

/** The states a message's menu acts on. */
class MessageActions(
    val editing: MutableState<ChatMessage?>,
    val replyTo: MutableState<ChatMessage?>,
    val input: MutableState<String>,
    val confirmDelete: MutableState<ChatMessage?>,
    val reactTarget: MutableState<ChatMessage?>,
    val forwardTarget: MutableState<ChatMessage?>,
) {
    /**
     * Delegates to onMenuAction with this object's states.
     */
    fun perform(message: ChatMessage, action: MessageMenuAction) =
        onMenuAction(editing, replyTo, input, confirmDelete, reactTarget, forwardTarget, message, action)
}

/** A menu pick: reply and edit fill the composer; delete, react and forward open their dialog. */
internal fun onMenuAction(
    editing: MutableState<ChatMessage?>,
    replyTo: MutableState<ChatMessage?>,
    input: MutableState<String>,
    confirmDelete: MutableState<ChatMessage?>,
    reactTarget: MutableState<ChatMessage?>,
    forwardTarget: MutableState<ChatMessage?>,
    message: ChatMessage,
    action: MessageMenuAction,
) {
    when (action) {
        // Reply and edit exclude each other: each clears the other's state.
        MessageMenuAction.REPLY -> {
            editing.value = null
            replyTo.value = message
        }
        MessageMenuAction.EDIT -> {
            replyTo.value = null
            // Editing preloads the composer with the current body.
            editing.value = message
            input.value = message.body
        }
        // Delete, react and forward only set their target; the screen shows the matching dialog
        // while it is non-null.
        MessageMenuAction.DELETE -> confirmDelete.value = message
        MessageMenuAction.REACT -> reactTarget.value = message
        MessageMenuAction.FORWARD -> forwardTarget.value = message
    }
}

/** The menu of [message] under the server's time [limits] (none loaded: no limits). */
internal fun actionsFor(limits: MessageActionLimits?, message: ChatMessage): List<MessageMenuAction> {
    // One instant is used for both the edit and delete checks.
    val now = Instant.now()
    // With no limits loaded, the default MessageActionLimits applies.
    val applied = limits ?: MessageActionLimits()
    // One test gates reply, react and forward.
    val addressable = MessageActionPolicy.canReply(message)
    return listOfNotNull(
        MessageMenuAction.REPLY.takeIf { addressable },
        MessageMenuAction.EDIT.takeIf { MessageActionPolicy.canEdit(message, applied, now) },
        MessageMenuAction.DELETE.takeIf { MessageActionPolicy.canDelete(message, applied, now) },
        MessageMenuAction.REACT.takeIf { addressable },
        MessageMenuAction.FORWARD.takeIf { addressable && (message.body.isNotBlank() || message.attachment != null) },
    )
}

/**
 * Returns a suspend block for scope.launch that sends the text through SendGroupMessageAction.
 */
internal fun sendMessageBlock(
    xmppClient: XmppRealtimeClient,
    roomJid: String,
    text: String,
    target: XmppRealtimeClient.ReplyTarget?,
    snackbarHostState: SnackbarHostState,
    sendFailedText: String,
    sending: MutableState<Boolean>,
    replyTo: MutableState<ChatMessage?>,
): suspend CoroutineScope.() -> Unit = {
    SendGroupMessageAction(xmppClient, roomJid, text, target, snackbarHostState, sendFailedText, sending, replyTo).send()
}

/**
 * Runs one message action [send]: marks the screen busy, remembers the sent stanza id until the
 * room echoes it (or refuses it), and reports a failure.
 */
private fun runMessageAction(
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    pendingActionIds: MutableSet<String>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    send: suspend () -> String?,
    onSent: () -> Unit = {},
) {
    // Only one action runs at a time; a second request while busy is dropped.
    if (actionBusy.value) return
    actionBusy.value = true
    scope.launch {
        val id = try {
            send()
        } finally {
            // Cleared in finally, so a throwing send does not leave the screen busy.
            actionBusy.value = false
        }
        // A null id means the send failed. An empty id counts as sent but gives nothing to track.
        // onSent runs only on success.
        if (id == null) {
            EventLog.log(context, DiagEvent.MESSAGE_ACTION_FAILED)
            showSnack(scope, snackbarHostState, context.getString(R.string.message_action_failed))
        } else {
            if (id.isNotEmpty()) pendingActionIds += id
            onSent()
        }
    }
}

/** Sends [text] as the new body of [target], within the edit time limit. */
internal fun performEdit(
    messageLimits: MessageActionLimits,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    convo: MutableState<ConversationState>,
    editing: MutableState<ChatMessage?>,
    input: MutableState<String>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    xmppClient: XmppRealtimeClient,
    roomJid: String,
    pendingActionIds: MutableSet<String>,
    target: ChatMessage,
    text: String,
) {
    // The shown copy carries the latest edit id, which the next edit refers to.
    val current = convo.value.displayed.firstOrNull { it.stanzaId == target.stanzaId } ?: target
    // The stanza id of the message as shown is the edit's original reference.
    val original = current.stanzaId
    // A message without a stanza id, or one past the edit limit, clears the composer and reports
    // expiry without sending.
    if (original == null || !MessageActionPolicy.canEdit(current, messageLimits, Instant.now())) {
        editing.value = null
        input.value = ""
        showSnack(scope, snackbarHostState, context.getString(R.string.message_action_expired))
        return
    }
    // The latest edit id, if any, is the target; otherwise the original message is.
    val editTarget = MessageActionPolicy.editTarget(current) ?: original
    // The composer is cleared only after a successful send, so failed text stays for another try.
    runMessageAction(scope, actionBusy, pendingActionIds, context, snackbarHostState, { xmppClient.sendEdit(roomJid, editTarget, original, text) }) {
        editing.value = null
        input.value = ""
    }
}

/** Reacts to [selected] with [reaction]; an empty one removes this user's reaction. */
internal fun performReaction(
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    xmppClient: XmppRealtimeClient,
    roomJid: String?,
    pendingActionIds: MutableSet<String>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    reactTarget: MutableState<ChatMessage?>,
    selected: ChatMessage,
    reaction: String,
) {
    // Without a stanza id or a room JID nothing is sent.
    val stanzaId = selected.stanzaId ?: return
    if (roomJid == null) return
    runMessageAction(scope, actionBusy, pendingActionIds, context, snackbarHostState, { xmppClient.sendReaction(roomJid, stanzaId, reaction) }) {
        reactTarget.value = null
    }
}

/** Retracts [target] for everyone; one's own attachment is deleted from the server too. */
internal fun performDelete(
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    xmppClient: XmppRealtimeClient,
    roomJid: String,
    pendingActionIds: MutableSet<String>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    media: MediaRepository,
    target: ChatMessage,
) {
    // A message without a stanza id cannot be retracted, so nothing happens.
    val stanzaId = target.stanzaId ?: return
    runMessageAction(scope, actionBusy, pendingActionIds, context, snackbarHostState, {
        // Only this user's own attachment is deleted from the server; the retraction is sent
        // whatever that call returns.
        target.attachment?.takeIf { target.isMine }?.let { media.deleteAttachment(it.id) }
        xmppClient.sendRetract(roomJid, stanzaId)
    })
}

/** Posts the archived [message] into [target] through the chats API. */
private fun forward(
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    store: TokenStore,
    chatsApi: ChatsApi,
    xmppClient: XmppRealtimeClient,
    roomJid: String,
    message: ChatMessage,
    target: Room,
) {
    // Forwarding needs the archived stanza, so a message without a stanza id is ignored.
    val stanzaId = message.stanzaId ?: return
    scope.launch {
        // Fetches the archived stanza's XML and send time from this room.
        val source = fetchForwardSource(xmppClient, roomJid, stanzaId)
        // No source gives a null result, which reports failure; only ApiResult.Ok reports the
        // forward as sent.
        val result = source?.let { chatsApi.forwardMessage(store.serverDomain, store.authToken.orEmpty(), target.id, it.xml, it.sentAt) }
        showSnack(
            scope, snackbarHostState,
            context.getString(if (result is ApiResult.Ok) R.string.message_forward_sent else R.string.message_forward_failed),
        )
    }
}
